/*
 * Sends a connection's terminal close events to a collector bound to one pane and the terminal
 * generation that opened it.
 */
package dev.tormelio.android.ui

import dev.tormelio.android.data.repo.TerminalConnection

suspend fun collectTerminalClosed(
    connection: TerminalConnection,
    generation: Long,
    model: TormelioViewModel,
    paneId: String,
) {
    connection.attachment.terminal.closed.collect(TerminalClosedCollector(generation, model, paneId))
}
