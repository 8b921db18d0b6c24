/*
 * Connection lifecycle: connecting, awaiting the server hello, open, closed with code and reason,
 * or failed.
 */
package dev.tormelio.android.data.ws

sealed interface SocketState {
    data object Connecting : SocketState
    data object AwaitingHello : SocketState
    data object Open : SocketState
    data class Closed(val code: Int, val reason: String) : SocketState
    data class Failed(val message: String) : SocketState
}
