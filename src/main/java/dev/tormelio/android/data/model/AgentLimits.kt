/*
 * Groups an agent's limit windows with its provider and account.
 */
package dev.tormelio.android.data.model

data class AgentLimits(
    val agent: String?,
    val provider: String?,
    val accountId: String?,
    val windows: List<LimitsWindow>,
)
