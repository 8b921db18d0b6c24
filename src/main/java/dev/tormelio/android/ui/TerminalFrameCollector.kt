/*
 * Forwards each frame's bytes into the view model's output channel, wrapped with the generation
 * and pane this collector was built for.
 */
package dev.tormelio.android.ui

import dev.tormelio.android.data.ws.TerminalFrame
import kotlinx.coroutines.flow.FlowCollector

class TerminalFrameCollector(
    private val model: TormelioViewModel,
    private val generation: Long,
    private val paneId: String,
) : FlowCollector<TerminalFrame> {
    override suspend fun emit(value: TerminalFrame) {
        model.terminalOutputChannel.send(TerminalOutput(generation, paneId, value.bytes))
    }
}
