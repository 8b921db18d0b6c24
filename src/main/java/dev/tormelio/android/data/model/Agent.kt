/*
 * Holds one agent's ids, status and rawJson text.
 */
package dev.tormelio.android.data.model

data class Agent(
    val id: String?,
    val name: String?,
    val status: AgentStatus,
    val paneId: String?,
    val workspaceId: String?,
    val tabId: String?,
    val rawJson: String,
) {
    /**
     * Alias for id, so it is null whenever id is.
     */
    val agentId: String? get() = id
}
