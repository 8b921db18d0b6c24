/*
 * Parsed session message: wire type, raw JSON texts and lists of workspaces, tabs, panes, agents.
 */
package dev.tormelio.android.data.model

data class SessionSnapshot(
    val wireType: String?,
    val rawJson: String,
    val snapshotRawJson: String,
    val workspaces: List<Workspace>,
    val tabs: List<Tab>,
    val panes: List<Pane>,
    val agents: List<Agent>,
) {
    /**
     * False for any other or null wireType.
     */
    val isSessionSnapshot: Boolean
        get() = wireType == "session_snapshot"

    companion object {
        fun parse(raw: String): SessionSnapshot = SnapshotParser.parse(raw)
    }
}
