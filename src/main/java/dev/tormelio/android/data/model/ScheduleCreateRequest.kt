/*
 * Request body naming pane, execute time and command; sendEnter defaults true.
 */
package dev.tormelio.android.data.model

data class ScheduleCreateRequest(
    val paneId: String,
    val executeAt: String,
    val command: String,
    val sendEnter: Boolean = true,
)
