/*
 * Live stream status for the UI: a stage plus optional detail, idle by default.
 */
package dev.tormelio.android.ui

data class LiveUiState(
    val stage: LiveStage = LiveStage.IDLE,
    val detail: String? = null,
)
