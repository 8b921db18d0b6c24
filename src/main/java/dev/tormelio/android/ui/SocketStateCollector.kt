/*
 * Cancels the owner job as soon as the socket reports a failed or closed state. All other states
 * pass without effect.
 */
package dev.tormelio.android.ui

import dev.tormelio.android.data.ws.SocketState
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector

class SocketStateCollector(
    private val owner: Job,
) : FlowCollector<SocketState> {
    override suspend fun emit(value: SocketState) {
        if (value is SocketState.Failed || value is SocketState.Closed) {
            owner.cancel()
        }
    }
}
