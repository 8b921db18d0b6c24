/*
 * Lists four voice stages; IDLE, the first, is VoiceUiState's default stage.
 */
package dev.tormelio.android.ui

enum class VoiceStage {
    IDLE, RECORDING, TRANSCRIBING, ERROR,
}
