package dev.tormelio.android.data.ws

import com.google.gson.JsonElement

/**
 * The generic wire envelope. We keep the payload as a `JsonElement` so a downstream
 * handler can decide whether to map it into a typed DTO or just look at fields.
 */
data class WsEnvelope(
    val version: Int?,
    val type: String,
    val id: String?,
    val payload: JsonElement,
)
