/*
 * Turns each server operation into an HttpRequest, sends it through the one HttpTransport, and
 * converts the JSON reply into app model objects. Every call goes through execute, which turns
 * non-2xx statuses into ApiException. Replies are then read with lenient field readers that yield
 * null for bad fields, so only a few required values (token, ticket, ids, transcription text)
 * raise malformed_response. Request bodies are Gson JsonObject strings, or multipart bytes for
 * audio and file uploads. The client keeps no state besides the transport, so it imposes no call
 * order; the caller passes the token into each authenticated call.
 */
package dev.tormelio.android.data.api

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import dev.tormelio.android.data.model.AgentLimits
import dev.tormelio.android.data.model.LimitAutomationCreateRequest
import dev.tormelio.android.data.model.LimitAutomationRule
import dev.tormelio.android.data.model.LimitsDocument
import dev.tormelio.android.data.model.LimitsWindow
import dev.tormelio.android.data.model.ScheduleCreateRequest
import dev.tormelio.android.data.model.ScheduleStep
import dev.tormelio.android.data.model.ScheduledAction
import dev.tormelio.android.data.model.UploadedFile
import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.UUID

/**
 * Maps each TormelioApi call to one HTTP request on the transport. Authenticated calls carry the
 * token as a Bearer header, and every response passes through execute, so callers only ever see a
 * 2xx response or an ApiException.
 */
class TormelioApiClient(private val transport: HttpTransport) : TormelioApi {
    /**
     * Unauthenticated: sends no Authorization header, so it can run before login or pairing.
     */
    override suspend fun ping(): PingInfo {
        val response = execute(HttpRequest("GET", "/api/v1/ping"))
        val json = response.jsonObject()
        return PingInfo(
            status = json.string("status"),
            serverVersion = json.string("version"),
            tlsPin = json.string("tls_pin"),
            configured = json.boolean("configured"),
            herdrOk = json.boolean("herdr_ok"),
            herdrVersion = json.string("herdr_version"),
            herdrProtocol = json.int("herdr_protocol"),
            capabilities = json.get("capabilities")?.takeIf(JsonElement::isJsonObject)?.asJsonObject?.toServerCapabilities()
                ?: ServerCapabilities(),
        )
    }

    override suspend fun login(password: String): LoginResult {
        val body = JsonObject().apply { addProperty("password", password) }.toString()
        val response = execute(
            HttpRequest(
                method = "POST",
                path = "/api/v1/auth/login",
                headers = mapOf("Content-Type" to "application/json"),
                body = body,
            ),
        )
        // A 2xx reply whose body is not a JSON object throws here with the reply's own status.
        val json = response.jsonObject()
        // Only token is required; a missing token_id just gives a null tokenId.
        return LoginResult(
            token = json.string("token") ?: throw ApiException(200, "malformed_response", "Login response omitted token"),
            tokenId = json.string("token_id"),
        )
    }

    override suspend fun pair(pairingCode: String, label: String?): LoginResult {
        val body = JsonObject().apply {
            addProperty("token", pairingCode)
            // A null or blank label such as "  " leaves the label key out entirely, instead of
            // sending an empty string.
            if (!label.isNullOrBlank()) addProperty("label", label)
        }.toString()
        val response = execute(
            HttpRequest(
                method = "POST",
                path = "/api/v1/auth/pair",
                headers = mapOf("Content-Type" to "application/json"),
                body = body,
            ),
        )
        val json = response.jsonObject()
        return LoginResult(
            token = json.string("token") ?: throw ApiException(200, "malformed_response", "Pairing response omitted token"),
            tokenId = json.string("token_id"),
        )
    }

    /**
     * Authenticated only by the token being revoked; an explicit empty body is sent with the POST,
     * and any 2xx reply counts as success.
     */
    override suspend fun revokeSelf(token: String) {
        execute(
            HttpRequest(
                method = "POST",
                path = "/api/v1/auth/revoke-self",
                headers = mapOf("Authorization" to "Bearer $token"),
                body = "",
            ),
        )
    }

    /**
     * Returns the raw body text unparsed, so checking its shape is left to the caller.
     */
    override suspend fun snapshot(token: String): String {
        return execute(
            HttpRequest("GET", "/api/v1/snapshot", headers = mapOf("Authorization" to "Bearer $token")),
        ).body
    }

    /**
     * A null cwd is dropped by topologyRequest, so the body is just {"label":...} in that case.
     */
    override suspend fun createWorkspace(token: String, label: String, cwd: String?) {
        execute(
            topologyRequest(
                method = "POST",
                path = "/api/v1/workspaces",
                token = token,
                fields = mapOf("label" to label, "cwd" to cwd),
            ),
        )
    }

    /**
     * The id is percent-encoded, so an id containing "/" stays one path segment instead of adding
     * a level.
     */
    override suspend fun renameWorkspace(token: String, workspaceId: String, label: String) {
        execute(
            topologyRequest(
                method = "PATCH",
                path = "/api/v1/workspaces/${workspaceId.encodePath()}",
                token = token,
                fields = mapOf("label" to label),
            ),
        )
    }

    /**
     * With no fields, topologyRequest still sends "{}" with a JSON Content-Type; focus, close and
     * the other bodyless topology calls share this.
     */
    override suspend fun focusWorkspace(token: String, workspaceId: String) {
        execute(topologyRequest("POST", "/api/v1/workspaces/${workspaceId.encodePath()}/focus", token))
    }

    override suspend fun closeWorkspace(token: String, workspaceId: String) {
        execute(topologyRequest("DELETE", "/api/v1/workspaces/${workspaceId.encodePath()}", token))
    }

    /**
     * The parent workspace travels in the body as workspace_id, not in the path, unlike the
     * rename, focus and close calls.
     */
    override suspend fun createTab(token: String, workspaceId: String, label: String, cwd: String?) {
        execute(
            topologyRequest(
                method = "POST",
                path = "/api/v1/tabs",
                token = token,
                fields = mapOf("workspace_id" to workspaceId, "label" to label, "cwd" to cwd),
            ),
        )
    }

    override suspend fun renameTab(token: String, tabId: String, label: String) {
        execute(
            topologyRequest(
                method = "PATCH",
                path = "/api/v1/tabs/${tabId.encodePath()}",
                token = token,
                fields = mapOf("label" to label),
            ),
        )
    }

    override suspend fun focusTab(token: String, tabId: String) {
        execute(topologyRequest("POST", "/api/v1/tabs/${tabId.encodePath()}/focus", token))
    }

    override suspend fun closeTab(token: String, tabId: String) {
        execute(topologyRequest("DELETE", "/api/v1/tabs/${tabId.encodePath()}", token))
    }

    /**
     * Reads the current limits; refreshLimits below asks the server to refresh them, and both
     * replies are parsed by toLimitsDocument.
     */
    override suspend fun limits(token: String): LimitsDocument {
        val response = execute(
            HttpRequest(
                method = "GET",
                path = "/api/v1/limits",
                headers = mapOf("Authorization" to "Bearer $token"),
            ),
        )
        return response.jsonObject().toLimitsDocument()
    }

    override suspend fun refreshLimits(token: String): LimitsDocument {
        val response = execute(
            HttpRequest(
                method = "POST",
                path = "/api/v1/limits/refresh",
                headers = mapOf("Authorization" to "Bearer $token"),
                body = "",
            ),
        )
        return response.jsonObject().toLimitsDocument()
    }

    override suspend fun schedules(token: String): List<ScheduledAction> {
        val response = execute(
            HttpRequest(
                method = "GET",
                path = "/api/v1/schedules",
                headers = mapOf("Authorization" to "Bearer $token"),
            ),
        )
        // A missing or non-array actions field gives an empty list. Non-object entries are
        // skipped, but an object lacking id, pane_id or execute_at makes toScheduledAction throw,
        // which fails the whole call.
        return response.jsonObject()
            .get("actions")
            ?.takeIf(JsonElement::isJsonArray)
            ?.asJsonArray
            ?.mapNotNull { element -> element.takeIf { it.isJsonObject }?.asJsonObject?.toScheduledAction() }
            .orEmpty()
    }

    override suspend fun createSchedule(token: String, request: ScheduleCreateRequest): ScheduledAction {
        // All four request fields are always written; nothing is left out when optional.
        val body = JsonObject().apply {
            addProperty("pane_id", request.paneId)
            addProperty("execute_at", request.executeAt)
            addProperty("command", request.command)
            addProperty("send_enter", request.sendEnter)
        }.toString()
        val response = execute(
            HttpRequest(
                method = "POST",
                path = "/api/v1/schedules",
                headers = mapOf(
                    "Authorization" to "Bearer $token",
                    "Content-Type" to "application/json",
                ),
                body = body,
            ),
        )
        // The created action is parsed from the reply, so fields set by the server, such as id and
        // status, come from there.
        return response.jsonObject().toScheduledAction()
    }

    override suspend fun cancelSchedule(token: String, id: String): ScheduledAction {
        val response = execute(
            HttpRequest(
                method = "DELETE",
                path = "/api/v1/schedules/${id.encodePath()}",
                headers = mapOf("Authorization" to "Bearer $token"),
                body = "",
            ),
        )
        // The reply is the cancelled action, parsed with the same rules as the listing.
        return response.jsonObject().toScheduledAction()
    }

    override suspend fun transcribeVoice(
        token: String,
        audio: ByteArray,
        fileName: String,
        mimeType: String,
    ): String {
        // A fresh random boundary per request keeps the delimiter unlikely to occur inside the
        // audio bytes, and the same value must appear in the Content-Type header below.
        val boundary = "tormelio-${UUID.randomUUID()}"
        val payload = multipartRequest(boundary, listOf(MultipartPart("audio", fileName, mimeType, audio)))
        val response = execute(
            HttpRequest(
                method = "POST",
                path = "/api/v1/voice/transcribe",
                headers = mapOf(
                    "Authorization" to "Bearer $token",
                    "Content-Type" to "multipart/form-data; boundary=$boundary",
                ),
                bodyBytes = payload,
            ),
        )
        // The text is trimmed before the check, so "  hi \n" returns "hi", while a reply of only
        // whitespace throws just like a missing field.
        return response.jsonObject().string("text")?.trim().takeIf { !it.isNullOrEmpty() }
            ?: throw ApiException(200, "malformed_response", "Transcription response omitted text")
    }

    override suspend fun uploadFiles(token: String, files: List<UploadPart>): List<UploadedFile> {
        // Returns before any network call, so an empty selection never sends a request.
        if (files.isEmpty()) return emptyList()
        val boundary = "tormelio-${UUID.randomUUID()}"
        // Every file goes under the same form field name "files", one part each, in list order.
        val payload = multipartRequest(
            boundary,
            files.map { MultipartPart("files", it.fileName, it.mimeType, it.bytes) },
        )
        val response = execute(
            HttpRequest(
                method = "POST",
                path = "/api/v1/files",
                headers = mapOf(
                    "Authorization" to "Bearer $token",
                    "Content-Type" to "multipart/form-data; boundary=$boundary",
                ),
                bodyBytes = payload,
            ),
        )
        return response.jsonObject()
            .get("files")
            ?.takeIf(JsonElement::isJsonArray)
            ?.asJsonArray
            ?.mapNotNull { element ->
                val file = element.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
                // Entries without a path are dropped. The name falls back to the last path
                // segment, so "/tmp/up/a.png" gives "a.png"; the size falls back to 0.
                val path = file.string("path") ?: return@mapNotNull null
                UploadedFile(
                    path = path,
                    name = file.string("name") ?: path.substringAfterLast('/'),
                    size = file.long("size") ?: 0L,
                )
            }
            .orEmpty()
    }

    override suspend fun automations(token: String): List<LimitAutomationRule> {
        val response = execute(
            HttpRequest("GET", "/api/v1/limit-automations", headers = mapOf("Authorization" to "Bearer $token")),
        )
        // As with schedules, non-object entries are skipped, but an automation without id makes
        // toAutomation throw and fails the whole list.
        return response.jsonObject()
            .get("automations")
            ?.takeIf(JsonElement::isJsonArray)
            ?.asJsonArray
            ?.mapNotNull { element -> element.takeIf { it.isJsonObject }?.asJsonObject?.toAutomation() }
            .orEmpty()
    }

    override suspend fun createAutomation(token: String, request: LimitAutomationCreateRequest): LimitAutomationRule {
        val body = JsonObject().apply {
            addProperty("agent", request.agent)
            addProperty("command", request.command)
            // Provider, account and workspace are written only when non-null; agent and command
            // are always sent.
            request.provider?.let { addProperty("provider", it) }
            request.accountId?.let { addProperty("account_id", it) }
            request.workspaceId?.let { addProperty("workspace_id", it) }
        }.toString()
        val response = execute(
            HttpRequest(
                method = "POST",
                path = "/api/v1/limit-automations",
                headers = mapOf(
                    "Authorization" to "Bearer $token",
                    "Content-Type" to "application/json",
                ),
                body = body,
            ),
        )
        return response.jsonObject().toAutomation()
    }

    override suspend fun updateAutomation(token: String, id: String, enabled: Boolean): LimitAutomationRule {
        // Only the enabled flag is sent, so this call changes nothing else on the rule.
        val body = JsonObject().apply { addProperty("enabled", enabled) }.toString()
        val response = execute(
            HttpRequest(
                method = "PATCH",
                path = "/api/v1/limit-automations/${id.encodePath()}",
                headers = mapOf(
                    "Authorization" to "Bearer $token",
                    "Content-Type" to "application/json",
                ),
                body = body,
            ),
        )
        return response.jsonObject().toAutomation()
    }

    override suspend fun deleteAutomation(token: String, id: String): LimitAutomationRule {
        // The reply is parsed as the deleted rule, so a reply without id throws even after a
        // successful delete.
        val response = execute(
            HttpRequest(
                method = "DELETE",
                path = "/api/v1/limit-automations/${id.encodePath()}",
                headers = mapOf("Authorization" to "Bearer $token"),
                body = "",
            ),
        )
        return response.jsonObject().toAutomation()
    }

    override suspend fun issueWsTicket(token: String): WsTicket {
        val response = execute(
            HttpRequest("POST", "/api/v1/tickets", headers = mapOf("Authorization" to "Bearer $token"), body = ""),
        )
        // The ticket value is required; a missing or unreadable expires_in just leaves
        // expiresInSeconds null.
        val json = response.jsonObject()
        return WsTicket(
            value = json.string("ticket") ?: throw ApiException(200, "malformed_response", "Ticket response omitted ticket"),
            expiresInSeconds = json.int("expires_in"),
        )
    }

    /**
     * The single gate for every call: non-2xx statuses become ApiException, and the response is
     * returned untouched otherwise.
     */
    private suspend fun execute(request: HttpRequest): HttpResponse {
        val response = transport.execute(request)
        if (response.status !in 200..299) {
            // Error bodies are optional, so a parse failure here is swallowed and the message
            // falls back to the status text, for example "Server returned HTTP 503".
            val error = runCatching { response.jsonObject() }.getOrNull()
            // The Retry-After header is matched case-insensitively and read only as whole seconds;
            // "120" gives 120, while a date form gives null.
            throw ApiException(
                status = response.status,
                code = error?.string("code"),
                message = error?.string("error") ?: "Server returned HTTP ${response.status}",
                retryAfterSeconds = response.headers.entries
                    .firstOrNull { it.key.equals("Retry-After", ignoreCase = true) }
                    ?.value
                    ?.toLongOrNull(),
            )
        }
        return response
    }

    /**
     * Builds every workspace and tab request with the same Bearer and JSON headers, so only
     * method, path and fields vary between those calls.
     */
    private fun topologyRequest(
        method: String,
        path: String,
        token: String,
        fields: Map<String, String?> = emptyMap(),
    ): HttpRequest =
        HttpRequest(
            method = method,
            path = path,
            headers = mapOf(
                "Authorization" to "Bearer $token",
                "Content-Type" to "application/json",
            ),
            // Fields without a value are left out of the body.
            body = JsonObject().apply {
                fields.forEach { (key, value) -> value?.let { addProperty(key, it) } }
            }.toString(),
        )
}

/**
 * Any failure becomes a malformed_response ApiException carrying the response status, including
 * valid JSON that is not an object, such as "[]".
 */
internal fun HttpResponse.jsonObject(): JsonObject =
    runCatching { JsonParser.parseString(body).asJsonObject }
        .getOrElse { throw ApiException(status, "malformed_response", "Server returned invalid JSON") }

// The field readers below yield null when the field is missing, JSON null or of the wrong type.
internal fun JsonObject.string(name: String): String? =
    runCatching { get(name)?.takeUnless { it.isJsonNull }?.asString }.getOrNull()

/**
 * Gson's asBoolean also reads a string primitive, so "true" as text gives true.
 */
internal fun JsonObject.boolean(name: String): Boolean? =
    runCatching { get(name)?.takeUnless { it.isJsonNull }?.asBoolean }.getOrNull()

/**
 * For example, {"version": 3} read with string gives "3", since Gson turns a number primitive into
 * its text.
 */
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
                // Each agent is parsed inside runCatching, so one bad agent is dropped without
                // losing the rest; a non-object element yields null and is dropped the same way.
                element.takeIf { it.isJsonObject }?.asJsonObject?.let { agent ->
                    AgentLimits(
                        agent.string("agent"),
                        agent.string("provider"),
                        agent.string("account_id"),
                        agent.get("windows")?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { windowElement ->
                            runCatching {
                                // Each window likewise: a window without name is kept as
                                // "unknown", and missing percents or reset time stay null.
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
 * Called only when the capabilities object is present; the three named flags default to false when
 * absent or unreadable.
 */
internal fun JsonObject.toServerCapabilities(): ServerCapabilities =
    ServerCapabilities(
        boolean("translation") ?: false,
        boolean("text_to_speech") ?: false,
        boolean("voice_input") ?: false,
        true,
    )

/**
 * Private, unlike the other readers, and used only by the limits and automation parsers in this
 * file.
 */
private fun JsonObject.double(name: String): Double? =
    runCatching { get(name)?.takeUnless { it.isJsonNull }?.asDouble }.getOrNull()

/**
 * Throws ApiException with status 200 when a required field is missing, because it is only reached
 * after execute has accepted a 2xx reply.
 */
internal fun JsonObject.toScheduledAction(): ScheduledAction {
    val id = string("id")
        ?: throw ApiException(200, "malformed_response", "Schedule response omitted id")
    val paneId = string("pane_id")
        ?: throw ApiException(200, "malformed_response", "Schedule response omitted pane_id")
    val executeAt = string("execute_at")
        ?: throw ApiException(200, "malformed_response", "Schedule response omitted execute_at")
    // Non-object steps are dropped, and within a step any key that cannot be read as a string is
    // dropped. A step without type is kept as "unknown".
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
    // Status defaults to "unknown" and attempts to 0; the timestamps and last_error stay null when
    // absent.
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
 * Only id is required; the defaults mean a rule with no enabled field shows as disabled.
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
 * Form encoding with its "+" for a space turned into "%20", so "a b/c" becomes "a%20b%2Fc".
 */
internal fun String.encodePath(): String = URLEncoder.encode(this, Charsets.UTF_8.name()).replace("+", "%20")

/**
 * Builds a multipart/form-data body. Each part is written as the boundary line, a
 * Content-Disposition line, a Content-Type line, a blank line, the raw bytes and CRLF. The body
 * ends with the closing "--boundary--" line, so an empty part list gives only that line.
 */
internal fun multipartRequest(
    boundary: String,
    parts: List<MultipartPart>,
): ByteArray {
    val out = ByteArrayOutputStream()

    // Strings are encoded as UTF-8 into the same stream as the raw part bytes, keeping headers and
    // content in one ordered buffer.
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
        // CR and LF are removed so the value cannot end the header line early; a type that is then
        // blank becomes application/octet-stream.
        val mimeType = part.mimeType
            .replace("\r", "")
            .replace("\n", "")
            .ifBlank { "application/octet-stream" }
        write("--$boundary\r\n")
        write("Content-Disposition: form-data; name=\"${part.name}\"; filename=\"$fileName\"\r\n")
        write("Content-Type: $mimeType\r\n\r\n")
        // The file bytes go in unchanged, with no encoding, right after the blank line that ends
        // the part headers.
        out.write(part.bytes)
        write("\r\n")
    }
    // The trailing "--" marks the last boundary, which multipart readers need to know the body is
    // complete.
    write("--$boundary--\r\n")
    return out.toByteArray()
}
