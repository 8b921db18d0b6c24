/*
 * Holds a rule tying a command to an agent, with an optional provider, account and workspace, plus
 * nullable fields for its last percent, error, check and trigger.
 */
package dev.tormelio.android.data.model

data class LimitAutomationRule(
    val id: String,
    val agent: String,
    val provider: String? = null,
    val accountId: String? = null,
    val workspaceId: String? = null,
    val command: String,
    val enabled: Boolean,
    val lastPercent: Double? = null,
    val lastError: String? = null,
    val lastChecked: String? = null,
    val lastTrigger: String? = null
)
