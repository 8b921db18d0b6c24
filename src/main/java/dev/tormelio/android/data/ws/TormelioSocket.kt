/*
 * Defines the socket contract, plus shared helpers that check outgoing values and parse incoming
 * JSON. Connection state and events are exposed as flows. Subscribe, attach and detach suspend,
 * while input and resize return a SendResult straight away. The parsers and field readers turn
 * malformed or mistyped input into null rather than throwing.
 */
package dev.tormelio.android.data.ws

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.Closeable

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface TormelioSocket : Closeable {
    val state: StateFlow<SocketState>
    val events: Flow<HerdrEvent>
    suspend fun subscribeEvents()
    suspend fun attach(paneId: String, cols: Int, rows: Int, takeover: Boolean = false): AttachResult
    fun inputBytes(paneId: String, bytes: ByteArray): SendResult
    fun resize(paneId: String, cols: Int, rows: Int): SendResult
    suspend fun detach(paneId: String)
    override fun close()
}

internal const val PROTOCOL_VERSION = 1

private const val MAX_PANE_ID_BYTES = 512

internal const val MAX_INPUT_BYTES = 262_144

internal const val MAX_DIMENSION = 500

internal const val MAX_TERMINAL_BUFFER = 128

internal const val HANDSHAKE_TIMEOUT_MILLIS = 10_000L

internal const val REQUEST_TIMEOUT_MILLIS = 15_000L

/**
 * Requires an object with a string type and a payload of any JSON kind. The v and id fields are
 * optional, and a non-integer v becomes null without rejecting the envelope.
 */
internal fun parseEnvelope(value: String): WsEnvelope? =
    runCatching {
        val root = JsonParser.parseString(value).asJsonObject
        WsEnvelope(
            version = runCatching { root.get("v")?.takeUnless { it.isJsonNull }?.asInt }.getOrNull(),
            type = string(root, "type") ?: error("type missing"),
            id = string(root, "id"),
            payload = root.get("payload") ?: error("payload missing"),
        )
    }.getOrElse { null }

/**
 * The pane id comes from data.pane_id, else from data.pane.pane_id. For example,
 * {"event":"x","data":{"pane":{"pane_id":"p1"}}} gives p1. A missing or null event name yields
 * null.
 */
internal fun parseEvent(payload: JsonElement): HerdrEvent? =
    runCatching {
        val root = payload.asJsonObject
        val name = root.get("event")?.takeUnless { it.isJsonNull }?.asString ?: return null
        val data = root.get("data")
        val paneId =
            if (data != null && data.isJsonObject) {
                val dataObject = data.asJsonObject
                string(dataObject, "pane_id")
                    ?: dataObject.get("pane")?.takeIf { it.isJsonObject }?.asJsonObject?.let { string(it, "pane_id") }
            } else {
                null
            }
        HerdrEvent(name, paneId, root.toString())
    }.getOrElse { null }

/**
 * Returns null if the element is not an object, or if the field is absent, JSON null or fails
 * conversion; boolean and long below behave the same way.
 */
internal fun string(element: JsonElement, name: String): String? =
    runCatching { element.asJsonObject.get(name)?.takeUnless { it.isJsonNull }?.asString }.getOrNull()

internal fun boolean(element: JsonElement, name: String): Boolean? =
    runCatching { element.asJsonObject.get(name)?.takeUnless { it.isJsonNull }?.asBoolean }.getOrNull()

internal fun long(element: JsonElement, name: String): Long? =
    runCatching { element.asJsonObject.get(name)?.takeUnless { it.isJsonNull }?.asLong }.getOrNull()

internal fun requirePaneId(value: String) {
    require(isValidPaneId(value)) {
        "pane_id must be non-empty, trimmed, and at most $MAX_PANE_ID_BYTES bytes"
    }
}

/**
 * Rejects empty ids, ids with surrounding whitespace, and ids over 512 UTF-8 bytes, so 200
 * three-byte characters (600 bytes) fail.
 */
internal fun isValidPaneId(value: String): Boolean =
    value.isNotEmpty() && value == value.trim() && value.toByteArray(Charsets.UTF_8).size <= MAX_PANE_ID_BYTES

/**
 * Zero, negative values or 501 throw IllegalArgumentException.
 */
internal fun requireDimensions(cols: Int, rows: Int) {
    require(cols in 1..MAX_DIMENSION && rows in 1..MAX_DIMENSION) {
        "Terminal dimensions must be between 1 and $MAX_DIMENSION"
    }
}
