/*
 * Pairs a host id with a pane id; data-class equality compares both.
 */
package dev.tormelio.android.ui

internal data class SelectedPane(
    val hostId: String,
    val paneId: String,
)
