package dev.tormelio.android.data.ws

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * A handle handed back to the caller, scoped to one pane. The caller reads bytes from
 * [frames] and observes [closed] for the terminal close reason.
 */
class TerminalHandle internal constructor(
    val paneId: String,
    internal val pipe: PanePipe,
) {
    /** Stream of frames received on the pane's pipe. */
    val frames: Flow<TerminalFrame> = pipe.frames.receiveAsFlow()

    /** Stream of close signals received on the pane's pipe. */
    val closed: Flow<TerminalClosed> = pipe.closed.receiveAsFlow()
}
