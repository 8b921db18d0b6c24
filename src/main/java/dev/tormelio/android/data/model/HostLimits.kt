/*
 * Pairs a host's id and label with its current HostLimitsStatus.
 */
package dev.tormelio.android.data.model

data class HostLimits(
    val hostId: String,
    val label: String,
    val status: HostLimitsStatus,
)
