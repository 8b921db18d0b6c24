/*
 * Immutable value holding a host id, a workspace id and that workspace's display label.
 */
package dev.tormelio.android.ui

internal data class NewTabTarget(
    val hostId: String,
    val workspaceId: String,
    val workspaceLabel: String,
)
