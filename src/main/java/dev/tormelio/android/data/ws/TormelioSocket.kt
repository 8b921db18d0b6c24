package dev.tormelio.android.data.ws

import java.io.Closeable

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface TormelioSocket : Closeable {
    val state: StateFlow<SocketState>
    val events: Flow<HerdrEvent>
    suspend fun subscribeEvents()
    suspend fun attach(paneId: String, cols: Int, rows: Int, takeover: Boolean = false): AttachResult
    /**
     * Input and resize return a SendResult and do not suspend, so callers can send without
     * waiting.
     */
    fun inputBytes(paneId: String, bytes: ByteArray): SendResult
    fun resize(paneId: String, cols: Int, rows: Int): SendResult
    suspend fun detach(paneId: String)
    override fun close()
}
