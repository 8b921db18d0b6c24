package dev.tormelio.android.ui

import dev.tormelio.android.data.model.UploadedFile

// State that drives the Terminal screen.
data class TerminalUiState(
    val paneId: String? = null,
    val stage: TerminalStage = TerminalStage.IDLE,
    val detail: String? = null,
    // Client-side viewport size in columns and rows.
    val cols: Int = 80,
    val rows: Int = 24,
    // Connection generation.
    val generation: Long = 0L,
    val uploadedFiles: List<UploadedFile> = emptyList(),
)
