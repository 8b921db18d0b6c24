/*
 * Holds agent and command, plus optional provider, account and workspace ids, for creating a limit
 * automation.
 */
package dev.tormelio.android.data.model

data class LimitAutomationCreateRequest(
    val agent: String,
    val command: String,
    val provider: String? = null,
    val accountId: String? = null,
    val workspaceId: String? = null,
)
