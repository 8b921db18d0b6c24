/*
 * Carries per-agent limits together with their fetch time, staleness flag, source and error.
 */
package dev.tormelio.android.data.model

data class LimitsDocument(
    val fetchedAt: String?,
    val stale: Boolean,
    val source: String?,
    val error: String?,
    val agents: List<AgentLimits>
)
