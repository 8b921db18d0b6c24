/*
 * Sends each output frame of a connection's terminal to a collector bound to one pane and its
 * terminal generation.
 */
package dev.tormelio.android.ui

import dev.tormelio.android.data.repo.TerminalConnection

suspend fun collectTerminalFrames(
    connection: TerminalConnection,
    model: TormelioViewModel,
    generation: Long,
    paneId: String,
) {
    connection.attachment.terminal.frames.collect(TerminalFrameCollector(model, generation, paneId))
}
