/*
 * Defaults give an IDLE stage with null detail; data-class copy changes either field.
 */
package dev.tormelio.android.ui

data class VoiceUiState(
    val stage: VoiceStage = VoiceStage.IDLE,
    val detail: String? = null,
)
