/*
 * Reads release fields from a Gson JsonObject and hex-encodes bytes. The required readers throw
 * ApiException with status 200 and "malformed_release" when a field is absent, JSON null, blank or
 * not positive. The optional readers return null instead, and they also return null on a failed
 * conversion or a negative long.
 */
package dev.tormelio.android.data.update

import com.google.gson.JsonObject
import dev.tormelio.android.data.api.ApiException

internal fun JsonObject.requiredString(name: String): String = get(name)?.takeIf { !it.isJsonNull }?.asString?.trim()
    ?.takeIf { it.isNotEmpty() }
    ?: throw ApiException(200, "malformed_release", "Release response omitted $name")

internal fun JsonObject.requiredInt(name: String): Int = runCatching { get(name)?.takeIf { !it.isJsonNull }?.asInt }
    .getOrNull()
    ?.takeIf { it > 0 }
    ?: throw ApiException(200, "malformed_release", "Release response omitted $name")

internal fun JsonObject.optionalString(name: String): String? = runCatching {
    get(name)?.takeIf { !it.isJsonNull }?.asString?.trim()?.takeIf(String::isNotEmpty)
}.getOrNull()

internal fun JsonObject.optionalBoolean(name: String): Boolean? =
    runCatching { get(name)?.takeIf { !it.isJsonNull }?.asBoolean }.getOrNull()

internal fun JsonObject.optionalLong(name: String): Long? = runCatching {
    get(name)?.takeIf { !it.isJsonNull }?.asLong?.takeIf { it >= 0L }
}.getOrNull()

/**
 * Writes each byte as two lowercase hex digits, so a negative byte such as -1 becomes "ff".
 */
internal fun ByteArray.toHex(): String = joinToString(separator = "") { "%02x".format(it) }
