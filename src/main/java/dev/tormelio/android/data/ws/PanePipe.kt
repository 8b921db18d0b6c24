/*
 * Per-pane channels: up to MAX_TERMINAL_BUFFER buffered frames, plus a one-slot close notice.
 */
package dev.tormelio.android.data.ws

import kotlinx.coroutines.channels.Channel

class PanePipe(
    val paneId: String,
) {
    val frames: Channel<TerminalFrame> = Channel(MAX_TERMINAL_BUFFER)
    val closed: Channel<TerminalClosed> = Channel(1)

    /**
     * A second call sends nothing, because trySend on an already closed channel fails without
     * throwing.
     */
    fun close(reason: String) {
        frames.close()
        closed.trySend(TerminalClosed(paneId, reason))
        closed.close()
    }
}
