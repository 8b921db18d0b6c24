package dev.tormelio.android.data.model

data class TabAgentSummary(
    val name: String,
    val status: AgentStatus,
) {
    /**
     * Joined with " · ", so a status label "idle" yields "Agent · idle".
     */
    val label: String
        get() = "$name · ${status.label}"
}
