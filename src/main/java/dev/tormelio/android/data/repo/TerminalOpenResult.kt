/*
 * Outcome of opening a terminal: an open connection, a busy pane, or a failure message.
 */
package dev.tormelio.android.data.repo

sealed interface TerminalOpenResult {
    data class Opened(val connection: TerminalConnection) : TerminalOpenResult

    data class Busy(val paneId: String, val observable: Boolean) : TerminalOpenResult

    data class Failed(val message: String) : TerminalOpenResult
}
