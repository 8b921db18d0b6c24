/*
 * Pairs a label with a HostProfile; TormelioState holds at most one as pendingTrust.
 */
package dev.tormelio.android.data.repo

import dev.tormelio.android.data.model.HostProfile

data class PendingTrust(val label: String, val profile: HostProfile)
