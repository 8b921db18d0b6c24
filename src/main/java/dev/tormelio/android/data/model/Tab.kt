/*
 * Holds one snapshot tab; tabId just returns id, which may be null.
 */
package dev.tormelio.android.data.model

data class Tab(
    val id: String?,
    val workspaceId: String?,
    val name: String?,
    val status: String?,
    val focused: Boolean?,
    val rawJson: String,
) {
    val tabId: String?
        get() = id
}
