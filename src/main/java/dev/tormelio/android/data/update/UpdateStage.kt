/*
 * Stages of the update flow that AppUpdateManager moves its state through.
 */
package dev.tormelio.android.data.update

enum class UpdateStage {
    IDLE,
    CHECKING,
    AVAILABLE,
    DOWNLOADING,
    READY,
    FAILED,
}
