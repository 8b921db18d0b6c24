/*
 * Puts the opening of an OkHttp WebSocket from a request and listener behind an interface, so any
 * implementation can supply the socket.
 */
package dev.tormelio.android.data.ws

import java.security.KeyManagementException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Builds an OkHttp WebSocket for a request.
 */
interface WebSocketDialer {
    @Throws(
        KeyManagementException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
    )
    fun open(request: Request, listener: WebSocketListener): WebSocket
}
