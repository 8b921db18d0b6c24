/*
 * Implements WebSocketDialer by passing each request and listener straight to the supplied OkHttp
 * client's newWebSocket call.
 */
package dev.tormelio.android.data.ws

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener

internal class OkHttpWebSocketDialer(
    private val client: OkHttpClient,
) : WebSocketDialer {
    override fun open(request: Request, listener: WebSocketListener): WebSocket {
        return client.newWebSocket(request, listener)
    }
}
