/*
 * Holds an event's name, optional pane id and raw JSON text.
 */
package dev.tormelio.android.data.ws

data class HerdrEvent(
    val name: String,
    val paneId: String?,
    val rawJson: String,
)
