/*
 * Immutable state for known hosts, the active host, connection stage, pending trust, and per-host
 * snapshots, errors and capabilities.
 */
package dev.tormelio.android.data.repo

import dev.tormelio.android.data.api.ServerCapabilities
import dev.tormelio.android.data.model.SessionSnapshot

data class TormelioState(
    val hosts: List<HostSummary> = emptyList(),
    val activeHostId: String? = null,
    val stage: ConnectionStage = ConnectionStage.IDLE,
    val pendingTrust: PendingTrust? = null,
    val snapshot: SessionSnapshot? = null,
    /** Latest known SessionSnapshot per host. */
    val snapshotsByHost: Map<String, SessionSnapshot> = emptyMap(),
    /** Per-host snapshot error message. */
    val snapshotErrorsByHost: Map<String, String> = emptyMap(),
    /** Per-host server capabilities. */
    val capabilitiesByHost: Map<String, ServerCapabilities> = emptyMap(),
    val error: String? = null,
) {
    /**
     * Recomputed on every read by scanning hosts; null when activeHostId is null or matches no
     * host id.
     */
    val activeHost: HostSummary? get() = hosts.firstOrNull { it.id == activeHostId }
}
