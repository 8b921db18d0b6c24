/*
 * Opens a ticket-authenticated WebSocket, checks that the server echoes the requested subprotocol
 * and starts with a hello envelope, then multiplexes terminal and event traffic over that one
 * connection. A socket is returned only from connect, which fetches a ticket, dials, and waits for
 * hello. After that, attach, detach and subscribeEvents send id-tagged requests and wait for the
 * reply with the same id, while inputBytes and resize send commands without waiting. The listener
 * routes incoming envelopes to pane pipes, the event flow or pending requests, and any close or
 * failure goes once through finish, which fails hello, every pending request and every attached
 * pane.
 */
package dev.tormelio.android.data.ws

import com.google.gson.JsonObject
import dev.tormelio.android.data.model.HostProfile
import dev.tormelio.android.data.api.TormelioApi
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/** OkHttp implementation, protocol completion, envelope parsing, and terminal routing. */
class OkHttpTormelioSocket private constructor(
    private val expectedProtocol: String,
    private val dialer: WebSocketDialer,
) : TormelioSocket {
    /**
     * Moves from Connecting to AwaitingHello in onOpen, to Open after a valid hello, and to Closed
     * or Failed only through finish.
     */
    private val _state = MutableStateFlow<SocketState>(SocketState.Connecting)
    override val state: StateFlow<SocketState> = _state.asStateFlow()

    /**
     * Completed by the first valid hello or failed by finish; connect awaits it, and onMessage
     * uses its completion to tell handshake messages from ordinary traffic.
     */
    val hello = CompletableDeferred<Unit>()
    /**
     * Requests awaiting a reply, keyed by the random id sent in their envelope; dispatch completes
     * the entry whose id a reply carries.
     */
    private val pending = ConcurrentHashMap<String, CompletableDeferred<WsEnvelope>>()
    /**
     * At most one pipe per pane id; an entry leaves when the pane closes, overflows, sends a bad
     * frame, or the connection ends.
     */
    private val panes = ConcurrentHashMap<String, PanePipe>()
    /**
     * Replays the last 16 events to new collectors and buffers 64 more, so tryEmit in dispatch
     * does not fail for lack of space; the oldest event is dropped instead.
     */
    private val _events = MutableSharedFlow<HerdrEvent>(
        replay = 16,
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    override val events: Flow<HerdrEvent> = _events.asSharedFlow()

    private val socketLock = Any()
    /**
     * Lets the cleanup in finish run once even if onClosed, onFailure, failHandshake and close
     * race.
     */
    private val finished = AtomicBoolean(false)
    /**
     * Read and written only under socketLock; set by begin, so it is null until the dialer
     * returns.
     */
    private var socket: WebSocket? = null
    private var closed = false

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // The echoed subprotocol must equal the one sent, ticket included; a missing header is
            // null and also fails the handshake.
            val negotiated = response.header("Sec-WebSocket-Protocol")
            if (negotiated != expectedProtocol) {
                failHandshake(webSocket, "Server did not confirm the requested WebSocket protocol")
                return
            }
            _state.value = SocketState.AwaitingHello
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val envelope = parseEnvelope(text)
            if (envelope == null) {
                failHandshake(webSocket, "Server sent an invalid WebSocket envelope")
                return
            }
            // Before hello completes, the first envelope must have version PROTOCOL_VERSION, type
            // hello and no id; anything else closes the socket.
            if (!hello.isCompleted) {
                if (envelope.version != PROTOCOL_VERSION || envelope.type != "hello" || envelope.id != null) {
                    failHandshake(webSocket, "Server did not start with protocol hello")
                    return
                }
                _state.value = SocketState.Open
                hello.complete(Unit)
                return
            }
            dispatch(envelope)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Echoes the server's code and reason to complete the closing handshake; cleanup
            // happens later in onClosed.
            webSocket.close(code, reason)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            finish(SocketState.Closed(code, reason.ifBlank { "Socket closed" }))
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            finish(SocketState.Failed(t.message ?: "WebSocket connection failed"), t)
        }
    }

    /**
     * The pipe is registered before the request is sent, so frames for this pane are delivered as
     * soon as the server starts sending them, and putIfAbsent rejects a second attach of the same
     * pane. Every failure path removes only this pipe, so a pipe registered later for the same id
     * is left alone.
     */
    override suspend fun attach(paneId: String, cols: Int, rows: Int, takeover: Boolean): AttachResult {
        requirePaneId(paneId)
        requireDimensions(cols, rows)
        require(_state.value is SocketState.Open) { "Terminal socket is not open" }

        val pipe = PanePipe(paneId)
        require(panes.putIfAbsent(paneId, pipe) == null) { "Pane $paneId is already attached" }
        try {
            val reply = request(
                "terminal.attach",
                JsonObject().apply {
                    addProperty("pane_id", paneId)
                    addProperty("cols", cols)
                    addProperty("rows", rows)
                    addProperty("takeover", takeover)
                },
            )
            when (reply.type) {
                "terminal.busy" -> {
                    // With no pane_id or observable in the payload, the result is Busy(paneId,
                    // false).
                    panes.remove(paneId, pipe)
                    pipe.close("busy")
                    return AttachResult.Busy(
                        string(reply.payload, "pane_id") ?: paneId,
                        boolean(reply.payload, "observable") ?: false,
                    )
                }
                "error" -> throw socketError(reply)
                "terminal.attached" -> return AttachResult.Attached(TerminalHandle(paneId, pipe))
                else -> throw TormelioSocketException("Unexpected terminal attach response: ${reply.type}")
            }
        } catch (e: CancellationException) {
            panes.remove(paneId, pipe)
            pipe.close("cancelled")
            throw e
        } catch (e: Throwable) {
            panes.remove(paneId, pipe)
            pipe.close("attach_failed")
            throw e
        }
    }

    override suspend fun subscribeEvents() {
        // After this reply, events arrive as "event" envelopes and are emitted to events.
        val reply = request("events.subscribe", JsonObject())
        when (reply.type) {
            "events.subscribed" -> Unit
            "error" -> throw socketError(reply)
            else -> throw TormelioSocketException("Unexpected events response: ${reply.type}")
        }
    }

    override fun inputBytes(paneId: String, bytes: ByteArray): SendResult {
        // Empty input, more than MAX_INPUT_BYTES, or a bad pane id returns REJECTED without
        // sending; the bytes travel base64-encoded.
        if (bytes.isEmpty() || bytes.size > MAX_INPUT_BYTES || !isValidPaneId(paneId)) return SendResult.REJECTED
        return sendCommand(
            "terminal.input",
            JsonObject().apply {
                addProperty("pane_id", paneId)
                addProperty("base64", Base64.getEncoder().encodeToString(bytes))
            },
        )
    }

    override fun resize(paneId: String, cols: Int, rows: Int): SendResult {
        // Each dimension must be in 1..MAX_DIMENSION, so for example cols 0 returns REJECTED.
        if (!isValidPaneId(paneId) || cols !in 1..MAX_DIMENSION || rows !in 1..MAX_DIMENSION) return SendResult.REJECTED
        return sendCommand(
            "terminal.resize",
            JsonObject().apply {
                addProperty("pane_id", paneId)
                addProperty("cols", cols)
                addProperty("rows", rows)
            },
        )
    }

    override suspend fun detach(paneId: String) {
        requirePaneId(paneId)
        // The terminal.closed reply also goes through dispatchClosed, which removes and closes the
        // pane's pipe before this call resumes.
        val reply = request("terminal.detach", JsonObject().apply { addProperty("pane_id", paneId) })
        when (reply.type) {
            "terminal.closed" -> Unit
            "error" -> throw socketError(reply)
            else -> throw TormelioSocketException("Unexpected terminal detach response: ${reply.type}")
        }
    }

    /**
     * Only the first call acts, and a call after finish returns early because finish also sets
     * closed. If there is no socket or OkHttp refuses to start closing, finish runs here;
     * otherwise it runs from onClosed or onFailure.
     */
    override fun close() {
        val toClose: WebSocket?
        synchronized(socketLock) {
            if (closed) return
            closed = true
            toClose = socket
        }
        if (toClose == null || !toClose.close(1000, "Client closed terminal")) {
            finish(SocketState.Closed(1000, "Client closed terminal"))
        }
    }

    private suspend fun request(type: String, payload: JsonObject): WsEnvelope {
        val id = UUID.randomUUID().toString()
        val deferred = CompletableDeferred<WsEnvelope>()
        // Registered before sending so that a fast reply finds its entry; the finally block
        // removes it after a reply, send failure or timeout alike.
        check(pending.putIfAbsent(id, deferred) == null)
        try {
            if (!sendEnvelope(type, id, payload)) throw TormelioSocketException("Terminal socket is closed")
            // A timeout throws TimeoutCancellationException, a CancellationException, not
            // TormelioSocketException.
            return withTimeout(REQUEST_TIMEOUT_MILLIS) { deferred.await() }
        } finally {
            pending.remove(id, deferred)
        }
    }

    private fun sendCommand(type: String, payload: JsonObject): SendResult {
        if (_state.value !is SocketState.Open) return SendResult.CLOSED
        // The fresh id is never put in pending, so a reply with that id only passes through
        // dispatch by its type.
        return if (sendEnvelope(type, UUID.randomUUID().toString(), payload)) SendResult.QUEUED else SendResult.CLOSED
    }

    private fun sendEnvelope(type: String, id: String, payload: JsonObject): Boolean {
        val message = JsonObject().apply {
            addProperty("v", PROTOCOL_VERSION)
            addProperty("type", type)
            addProperty("id", id)
            add("payload", payload)
        }.toString()
        // Returns false before begin has stored a socket; otherwise returns WebSocket.send's
        // result, which is false when the socket is closing or its outgoing queue is full.
        val target = synchronized(socketLock) { socket } ?: return false
        return target.send(message)
    }

    /**
     * Routing by type happens before completing by id, so a reply that is also a frame, close or
     * event updates panes or events before its caller resumes. Unknown types only complete a
     * pending request.
     */
    private fun dispatch(envelope: WsEnvelope) {
        when (envelope.type) {
            "terminal.frame" -> dispatchFrame(envelope)
            "terminal.closed" -> dispatchClosed(envelope)
            "event" -> parseEvent(envelope.payload)?.let { _events.tryEmit(it) }
        }
        envelope.id?.let { pending[it]?.complete(envelope) }
    }

    private fun dispatchFrame(envelope: WsEnvelope) {
        // Frames without a pane_id or for a pane that is not attached are dropped.
        val paneId = string(envelope.payload, "pane_id") ?: return
        val pipe = panes[paneId] ?: return
        // Missing or non-base64 bytes close the pane with invalid_frame.
        val bytes = string(envelope.payload, "bytes")?.let { encoded ->
            runCatching { Base64.getDecoder().decode(encoded) }.getOrNull()
        }
        if (bytes == null) {
            pipe.close("invalid_frame")
            panes.remove(paneId, pipe)
            return
        }
        // A missing seq becomes 0.
        val sequence = long(envelope.payload, "seq") ?: 0L
        // A frame the pipe cannot take without waiting closes the pane with output_overflow rather
        // than stalling the listener.
        if (!pipe.frames.trySend(TerminalFrame(paneId, sequence, bytes)).isSuccess) {
            pipe.close("output_overflow")
            panes.remove(paneId, pipe)
        }
    }

    private fun dispatchClosed(envelope: WsEnvelope) {
        val paneId = string(envelope.payload, "pane_id") ?: return
        // remove hands back the pipe only once, so a repeated terminal.closed for the pane does
        // nothing; without a reason it closes with controller_exit.
        val pipe = panes.remove(paneId) ?: return
        pipe.close(string(envelope.payload, "reason") ?: "controller_exit")
    }

    private fun failHandshake(webSocket: WebSocket, message: String) {
        // 1002 is the WebSocket protocol-error close code.
        webSocket.close(1002, message)
        finish(SocketState.Failed(message), TormelioSocketException(message))
    }

    private fun finish(next: SocketState, cause: Throwable? = null) {
        // With no cause, the failure takes the state's text; for example Closed(1000, "Client
        // closed terminal") fails pending requests with TormelioSocketException("Client closed
        // terminal").
        val failure = cause ?: TormelioSocketException(
            when (next) {
                is SocketState.Failed -> next.message
                is SocketState.Closed -> next.reason
                else -> "Terminal socket closed"
            },
        )
        if (!finished.compareAndSet(false, true)) return
        synchronized(socketLock) { closed = true }
        _state.value = next
        // Only a pending handshake fails here, which is how connect learns the socket ended before
        // hello.
        if (!hello.isCompleted) hello.completeExceptionally(failure)
        pending.values.forEach { it.completeExceptionally(failure) }
        pending.clear()
        // The value-checked remove skips a pipe that another path already removed and closed.
        panes.forEach { (paneId, pipe) -> if (panes.remove(paneId, pipe)) pipe.close("connection_lost") }
    }

    private fun socketError(envelope: WsEnvelope): TormelioSocketException {
        val code = string(envelope.payload, "code")
        val message = string(envelope.payload, "message") ?: string(envelope.payload, "error")
            ?: "Server rejected terminal command"
        // For example code "E1" and message "denied" give "E1: denied"; without a code only the
        // message is used, falling back to "error" and then to the default text.
        return TormelioSocketException(if (code == null) message else "$code: $message")
    }

    private fun begin(request: Request) {
        val opened = dialer.open(request, listener)
        // Assigned only after open returns, so sends before this point report the socket as
        // closed.
        synchronized(socketLock) { socket = opened }
    }

    companion object {
        suspend fun connect(
            profile: HostProfile,
            api: TormelioApi,
            token: String,
            client: OkHttpClient,
        ): OkHttpTormelioSocket = connect(profile, api, token, OkHttpWebSocketDialer(client))

        suspend fun connect(
            profile: HostProfile,
            api: TormelioApi,
            token: String,
            dialer: WebSocketDialer,
        ): OkHttpTormelioSocket {
            // A blank ticket is rejected before any connection is made.
            val ticket = api.issueWsTicket(token).value
            require(ticket.isNotBlank()) { "Server returned an empty WebSocket ticket" }
            val protocol = "tormelio.ticket." + ticket
            val request = Request.Builder()
                .url(webSocketUrl(profile))
                .header("Sec-WebSocket-Protocol", protocol)
                .build()
            // The same protocol string is both sent as the header and checked in onOpen.
            val connection = OkHttpTormelioSocket(protocol, dialer)
            connection.begin(request)
            try {
                // The 10 s covers both opening and hello. A timeout is a CancellationException, so
                // it is rethrown unwrapped rather than as TormelioSocketException.
                withTimeout(HANDSHAKE_TIMEOUT_MILLIS) { connection.hello.await() }
            } catch (e: CancellationException) {
                connection.close()
                throw e
            } catch (e: Throwable) {
                // Non-cancellation failures, including a failed hello, are wrapped with the
                // original as cause.
                connection.close()
                throw TormelioSocketException("Terminal handshake failed: ${e.message}", e)
            }
            return connection
        }

        private fun webSocketUrl(profile: HostProfile): String =
            profile.baseUrl.replaceFirst("https://", "wss://") + "/api/v1/ws"
    }
}
