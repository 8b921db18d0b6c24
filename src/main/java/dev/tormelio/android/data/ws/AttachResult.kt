/*
 * Attach outcome: a terminal handle, or the busy pane and whether it is observable.
 */
package dev.tormelio.android.data.ws

sealed interface AttachResult {
    data class Attached(val terminal: TerminalHandle) : AttachResult
    data class Busy(val paneId: String, val observable: Boolean) : AttachResult
}
