/*
 * Handles a terminal close by publishing a final busy or closed state, keeping the current size,
 * and then closing the terminal.
 */
package dev.tormelio.android.ui

import dev.tormelio.android.data.ws.TerminalClosed
import kotlinx.coroutines.flow.FlowCollector

class TerminalClosedCollector(
    private val generation: Long,
    private val model: TormelioViewModel,
    private val paneId: String,
) : FlowCollector<TerminalClosed> {
    override suspend fun emit(value: TerminalClosed) {
        // A close from an older generation is dropped so it cannot overwrite the state of a
        // terminal opened since.
        if (generation == model.terminalGeneration) {
            // A reason of "taken", in any case, marks the pane busy rather than closed.
            val taken: Boolean = value.reason.equals("taken", ignoreCase = true)
            model._terminalState.value = TerminalUiState(
                paneId = paneId,
                stage = if (taken) TerminalStage.BUSY else TerminalStage.CLOSED,
                detail = value.reason,
                cols = model._terminalState.value.cols,
                rows = model._terminalState.value.rows,
                generation = generation,
            )
            model.closeTerminalInternal()
        }
    }
}
