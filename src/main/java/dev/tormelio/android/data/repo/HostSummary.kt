package dev.tormelio.android.data.repo

import dev.tormelio.android.data.model.HostProfile

/** Host with its label, profile and authentication state. */
data class HostSummary(
  val id: String,
  val label: String,
  val profile: HostProfile,
  val authenticated: Boolean,
)
