/*
 * Sealed, so a when over it covers Workspace and Tab without an else branch.
 */
package dev.tormelio.android.ui

// A workspace or tab in the host topology.
internal sealed interface TopologyTarget {
    val hostId: String
    val id: String
    val label: String

    data class Workspace(
        override val hostId: String,
        override val id: String,
        override val label: String,
    ) : TopologyTarget
    /**
     * Only Tab carries workspaceId, so reading it needs a Tab check first.
     */
    data class Tab(
        override val hostId: String,
        val workspaceId: String,
        override val id: String,
        override val label: String,
    ) : TopologyTarget
}
