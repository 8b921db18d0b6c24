package dev.tormelio.android.data.model

data class TabAgentSummary(
    val name: String,
    val status: AgentStatus,
) {
    /**
     * Joined with " · ", so a status label "Idle" yields "Agent · Idle".
     */
    val label: String
        get() = "$name · ${status.label}"
}
