/*
 * Snapshot of the update flow; its defaults mean idle, with no release and no progress.
 */
package dev.tormelio.android.data.update

data class UpdateUiState(
    val stage: UpdateStage = UpdateStage.IDLE,
    val release: AppRelease? = null,
    val downloadedBytes: Long = 0L,
    val totalBytes: Long = 0L,
    val error: String? = null,
)
