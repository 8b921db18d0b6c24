/*
 * Describes one pane by its ids, working directory, focus and agent details; only agentStatus and
 * rawJson are non-null.
 */
package dev.tormelio.android.data.model

data class Pane(
    val paneId: String?,
    val workspaceId: String?,
    val tabId: String?,
    val cwd: String?,
    val focused: Boolean?,
    val agent: String?,
    val agentStatus: AgentStatus,
    val terminalTitle: String?,
    val foregroundCommand: String?,
    val rawJson: String
)
