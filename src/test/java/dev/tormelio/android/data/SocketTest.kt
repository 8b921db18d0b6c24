/*
 * Tests the terminal WebSocket against a scripted server. Opening it first fetches a ticket over
 * REST with the bearer token, then upgrades using a subprotocol built from that ticket, and the
 * server must echo that subprotocol back. Once open, the test attaches to panes, sends input and
 * reads frames, then closes the socket to see each terminal's closed event.
 */
package dev.tormelio.android.data

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import dev.tormelio.android.data.security.PinnedHostConnector
import dev.tormelio.android.data.ws.AttachResult
import dev.tormelio.android.data.ws.SendResult
import dev.tormelio.android.data.ws.TormelioSocketException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class SocketTest {
    private val tls = TestTls()

    @After fun tearDown() = tls.server.shutdown()

    /**
     * Builds a version-1 message with a type, an optional request id and a JSON payload.
     */
    private fun envelope(type: String, id: String?, payload: JsonObject.() -> Unit) = JsonObject().apply {
        addProperty("v", 1)
        addProperty("type", type)
        id?.let { addProperty("id", it) }
        add("payload", JsonObject().apply(payload))
    }.toString()

    /** A line-echo pane "p1"; any other pane is busy. */
    private val echo = object : WebSocketListener() {
        // The server speaks first with a hello envelope when the socket opens.
        override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) {
            webSocket.send(envelope("hello", null) {})
        }

        // Answers the client's close so the close handshake completes.
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = JsonParser.parseString(text).asJsonObject
            // Every client message here carries a request id and a pane_id, and replies to attach
            // reuse that id.
            val id = message.get("id").asString
            val payload = message.getAsJsonObject("payload")
            val pane = payload.get("pane_id").asString
            when (message.get("type").asString) {
                "terminal.attach" -> webSocket.send(
                    if (pane == "p1") envelope("terminal.attached", id) { addProperty("pane_id", pane) }
                    else envelope("terminal.busy", id) { addProperty("pane_id", pane); addProperty("observable", true) },
                )
                "terminal.input" -> webSocket.send(
                    envelope("terminal.frame", null) {
                        addProperty("pane_id", pane)
                        addProperty("seq", 7)
                        // Input comes back as a frame with the same Base64 bytes and a fixed
                        // sequence number of 7.
                        addProperty("bytes", payload.get("base64").asString)
                    },
                )
            }
        }
    }

    /**
     * The ticket reply must come before the upgrade because openSocket asks for the ticket first.
     * A null protocol makes the server not echo the subprotocol.
     */
    private fun enqueueTicketAndSocket(protocol: String?) {
        tls.server.enqueue(MockResponse().setBody("""{"ticket":"abc","expires_in":30}"""))
        tls.server.enqueue(
            MockResponse().withWebSocketUpgrade(echo).apply { protocol?.let { setHeader("Sec-WebSocket-Protocol", it) } },
        )
    }

    @Test fun handshakeAttachAndFrames() = runBlocking {
        // The echoed protocol is "tormelio.ticket." followed by the ticket "abc".
        enqueueTicketAndSocket("tormelio.ticket.abc")
        val socket = PinnedHostConnector().openSocket(tls.profile(), "tok")
        assertEquals("Bearer tok", tls.server.takeRequest().getHeader("Authorization"))
        assertEquals("tormelio.ticket.abc", tls.server.takeRequest().getHeader("Sec-WebSocket-Protocol"))

        val attached = socket.attach("p1", 80, 24) as AttachResult.Attached
        assertEquals(SendResult.QUEUED, socket.inputBytes("p1", "ls\r".toByteArray()))
        // Empty input is rejected, and so is input one byte over 256 KiB (262145 bytes). Neither
        // is sent.
        assertEquals(SendResult.REJECTED, socket.inputBytes("p1", ByteArray(0)))
        assertEquals(SendResult.REJECTED, socket.inputBytes("p1", ByteArray(256 * 1024 + 1)))
        val frame = withTimeout(5_000) { attached.terminal.frames.first() }
        assertEquals("ls\r", String(frame.bytes))
        assertEquals(7L, frame.sequence)

        // Any pane other than p1 gets a busy reply that says it can be observed.
        val busy = socket.attach("p2", 80, 24) as AttachResult.Busy
        assertEquals(true, busy.observable)
        socket.close()
        // Closing the socket ends every attached terminal with reason "connection_lost".
        assertEquals("connection_lost", withTimeout(5_000) { attached.terminal.closed.first() }.reason)
        Unit
    }

    @Test fun serverThatDoesNotEchoTheTicketProtocolIsRefused() = runBlocking {
        // The server accepts the upgrade but omits Sec-WebSocket-Protocol, so the client refuses
        // the connection.
        enqueueTicketAndSocket(null)
        try {
            PinnedHostConnector().openSocket(tls.profile(), "tok")
            fail("the handshake passed")
        } catch (e: TormelioSocketException) {
            assertTrue(e.message!!.contains("did not confirm"))
        }
    }
}
