package dev.tormelio.android.data.api

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import dev.tormelio.android.data.model.AgentLimits
import dev.tormelio.android.data.model.LimitAutomationRule
import dev.tormelio.android.data.model.LimitsDocument
import dev.tormelio.android.data.model.LimitsWindow
import dev.tormelio.android.data.model.ScheduleStep
import dev.tormelio.android.data.model.ScheduledAction
import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * Bodies that fail to parse or are not a JSON object both become an ApiException that keeps the
 * response status.
 */
internal fun HttpResponse.jsonObject(): JsonObject =
    runCatching { JsonParser.parseString(body).asJsonObject }
        .getOrElse { throw ApiException(status, "malformed_response", "Server returned invalid JSON") }

// The field readers below yield null when the field is missing, JSON null or of the wrong type.
internal fun JsonObject.string(name: String): String? =
    runCatching { get(name)?.takeUnless { it.isJsonNull }?.asString }.getOrNull()

internal fun JsonObject.boolean(name: String): Boolean? =
    runCatching { get(name)?.takeUnless { it.isJsonNull }?.asBoolean }.getOrNull()

internal fun JsonObject.int(name: String): Int? =
    runCatching { get(name)?.takeUnless { it.isJsonNull }?.asInt }.getOrNull()

internal fun JsonObject.long(name: String): Long? =
    runCatching { get(name)?.takeUnless { it.isJsonNull }?.asLong }.getOrNull()

// Agents and windows that fail to parse are skipped.
internal fun JsonObject.toLimitsDocument(): LimitsDocument =
    LimitsDocument(
        string("fetched_at"),
        boolean("stale") ?: false,
        string("source"),
        string("error"),
        get("agents")?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { element ->
            runCatching {
                // Each agent is parsed inside its own runCatching, so one bad entry drops only
                // that agent.
                element.takeIf { it.isJsonObject }?.asJsonObject?.let { agent ->
                    AgentLimits(
                        agent.string("agent"),
                        agent.string("provider"),
                        agent.string("account_id"),
                        agent.get("windows")?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { windowElement ->
                            runCatching {
                                windowElement.takeIf { it.isJsonObject }?.asJsonObject?.let { window ->
                                    LimitsWindow(
                                        window.string("name") ?: "unknown",
                                        window.double("remaining_percent"),
                                        window.double("used_percent"),
                                        window.string("resets_at"),
                                    )
                                }
                            }.getOrNull()
                        } ?: emptyList(),
                    )
                }
            }.getOrNull()
        } ?: emptyList(),
    )

/**
 * The fourth capability is always true, whatever the response holds.
 */
internal fun JsonObject.toServerCapabilities(): ServerCapabilities =
    ServerCapabilities(
        boolean("translation") ?: false,
        boolean("text_to_speech") ?: false,
        boolean("voice_input") ?: false,
        true,
    )

private fun JsonObject.double(name: String): Double? =
    runCatching { get(name)?.takeUnless { it.isJsonNull }?.asDouble }.getOrNull()

/**
 * Only id, pane_id and execute_at are required. Missing any of them throws with status 200, since
 * the HTTP call itself succeeded.
 */
internal fun JsonObject.toScheduledAction(): ScheduledAction {
    val id = string("id")
        ?: throw ApiException(200, "malformed_response", "Schedule response omitted id")
    val paneId = string("pane_id")
        ?: throw ApiException(200, "malformed_response", "Schedule response omitted pane_id")
    val executeAt = string("execute_at")
        ?: throw ApiException(200, "malformed_response", "Schedule response omitted execute_at")
    // Non-object step elements are dropped, and any keys entry that can't be read as a string is
    // skipped.
    val steps = get("steps")?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { element ->
        element.takeIf { it.isJsonObject }?.asJsonObject?.let { step ->
            ScheduleStep(
                step.string("type") ?: "unknown",
                step.string("text"),
                step.get("keys")?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { key ->
                    runCatching { key.asString }.getOrNull()
                } ?: emptyList(),
            )
        }
    } ?: emptyList()
    return ScheduledAction(
        id,
        paneId,
        executeAt,
        steps,
        string("status") ?: "unknown",
        int("attempts") ?: 0,
        string("last_error"),
        string("created_at"),
        string("updated_at"),
        string("executed_at"),
    )
}

/**
 * Only id is required. Every other field falls back to a default or null.
 */
internal fun JsonObject.toAutomation(): LimitAutomationRule {
    val id = string("id")
        ?: throw ApiException(200, "malformed_response", "Automation response omitted id")
    return LimitAutomationRule(
        id,
        string("agent") ?: "Unknown agent",
        string("provider"),
        string("account_id"),
        string("workspace_id"),
        string("command") ?: "",
        boolean("enabled") ?: false,
        double("last_remaining_percent"),
        string("last_error"),
        string("last_checked_at"),
        string("last_triggered_at"),
    )
}

/**
 * This uses form encoding, so "a b/c" becomes "a+b%2Fc".
 */
internal fun encodePath(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name())

/**
 * Callers must pick a boundary that never occurs in any part's bytes. part.name is inserted as
 * given, so it must hold no quotes or line breaks.
 */
internal fun multipartRequest(
    boundary: String,
    parts: List<MultipartPart>,
): ByteArray {
    val out = ByteArrayOutputStream()

    fun write(value: String) {
        out.write(value.toByteArray(StandardCharsets.UTF_8))
    }

    for (part in parts) {
        // Characters that would break the quoted header value are replaced.
        val fileName = part.fileName
            .replace("\\", "_")
            .replace("\"", "_")
            .replace("\r", "_")
            .replace("\n", "_")
        // Line breaks are stripped so the header stays on one line. A blank type falls back to
        // application/octet-stream.
        val mimeType = part.mimeType
            .replace("\r", "")
            .replace("\n", "")
            .ifBlank { "application/octet-stream" }
        write("--$boundary\r\n")
        write("Content-Disposition: form-data; name=\"${part.name}\"; filename=\"$fileName\"\r\n")
        write("Content-Type: $mimeType\r\n\r\n")
        out.write(part.bytes)
        // This CRLF comes before the next delimiter and is not part of the content.
        write("\r\n")
    }
    // With an empty parts list the body is only this closing line.
    write("--$boundary--\r\n")
    return out.toByteArray()
}
