/*
 * Carries a workspace's optional fields next to its raw JSON string; workspaceId returns id.
 */
package dev.tormelio.android.data.model

data class Workspace(
    val id: String?,
    val name: String?,
    val status: String?,
    val rawJson: String,
) {
    val workspaceId: String?
        get() = id
}
