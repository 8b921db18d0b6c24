/*
 * Collects socket states forever, cancelling the owner job once the socket fails or closes.
 */
package dev.tormelio.android.ui

import dev.tormelio.android.data.ws.TormelioSocket
import kotlinx.coroutines.Job

suspend fun collectSocketState(
    socket: TormelioSocket,
    owner: Job,
): Nothing {
    socket.state.collect(SocketStateCollector(owner))
}
