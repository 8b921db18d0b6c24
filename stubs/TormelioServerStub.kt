// Stand-in for a Tormelio server (the host program that runs terminal workspaces and coding
// agents on a developer's machine). Not a rebuild: panes are plain line-echo terminals and no
// process is run. It speaks the REST API that TormelioApiClient calls and the WebSocket protocol
// that OkHttpTormelioSocket speaks, over HTTPS with a self-signed certificate made at start, on an
// in-memory topology that its calls really change. Start: `bash stubs/run.sh server`.
package dev.tormelio.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.CertificatePinner
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** The words that the microphone stand-in records are stored behind this header. */
const val SPEECH_HEADER = "STUB-SPEECH\n"

class TormelioServerStub(val password: String = "tormelio") {
    val certificate: HeldCertificate = HeldCertificate.Builder()
        .addSubjectAlternativeName("localhost")
        .addSubjectAlternativeName("127.0.0.1")
        .build()
    val pin: String = CertificatePinner.pin(certificate.certificate)
    val server = MockWebServer()
    val uploads: File = Files.createTempDirectory("tormelio-uploads").toFile()

    private class Workspace(val id: String, var label: String, val cwd: String?)
    private class Tab(val id: String, val workspaceId: String, var label: String)
    private class Pane(val id: String, val tabId: String, val workspaceId: String, val cwd: String?, var agent: String?, var status: String) {
        val output = StringBuilder("$ ")
        val line = StringBuilder()
        var typedBytes = 0L
        var holder: Session? = null
        var seq = 0L
    }

    private val lock = Any()
    private val workspaces = mutableListOf<Workspace>()
    private val tabs = mutableListOf<Tab>()
    private val panes = mutableListOf<Pane>()
    private var focusedWorkspace: String? = null
    private var focusedTab: String? = null
    private val tokens = mutableSetOf<String>()
    private val pairingCodes = mutableSetOf<String>()
    private val tickets = mutableSetOf<String>()
    private val automations = mutableListOf<JsonObject>()
    private val schedules = mutableListOf<JsonObject>()
    private var limits: JsonObject? = null
    private var nextId = 1
    private val sessions = CopyOnWriteArrayList<Session>()
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "stub-schedules").apply { isDaemon = true } }

    init {
        val workspace = Workspace("w1", "tormelio", "/home/dev/tormelio").also { workspaces += it }
        tabs += Tab("t1", workspace.id, "editor")
        tabs += Tab("t2", workspace.id, "tests")
        panes += Pane("p1", "t1", workspace.id, workspace.cwd, "claude", "working")
        panes += Pane("p2", "t2", workspace.id, workspace.cwd, "codex", "idle")
        focusedWorkspace = workspace.id
        focusedTab = "t1"
    }

    fun start(port: Int = 0) {
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(lock) { route(request) }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        timer.scheduleAtFixedRate({ synchronized(lock) { runDueSchedules() } }, 200, 200, TimeUnit.MILLISECONDS)
    }

    fun shutdown() {
        timer.shutdownNow()
        sessions.forEach { it.socket?.close(1001, "server stopping") }
        server.shutdown()
    }

    /** A new one-time pairing code in a link that carries the certificate's real pin. */
    fun pairingLink(): String {
        val code = synchronized(lock) { ("pair-" + UUID.randomUUID().toString().take(8)).also { pairingCodes += it } }
        return "tormelio://127.0.0.1:${server.port}#fp=$pin&pair=$code"
    }

    /** Console: changes an agent's status, which the next snapshot shows and an event announces. */
    fun setAgentStatus(paneId: String, status: String): Boolean = synchronized(lock) {
        val pane = panes.firstOrNull { it.id == paneId } ?: return false
        pane.status = status
        emit("agent.status_changed", JsonObject().apply { addProperty("pane_id", paneId); addProperty("status", status) })
        true
    }

    private fun route(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath
        val method = request.method!!
        val segments = path.removePrefix("/api/v1/").split('/').map { URLDecoder.decode(it, "UTF-8") }
        when ("$method ${segments[0]}") {
            "GET ping" -> return json(JsonObject().apply {
                addProperty("status", "ok")
                addProperty("version", "stub")
                addProperty("tls_pin", pin)
                addProperty("configured", true)
                addProperty("herdr_ok", true)
                addProperty("herdr_version", "stub")
                addProperty("herdr_protocol", 1)
                add("capabilities", JsonObject().apply { addProperty("voice_input", true) })
            })
            "POST auth" -> if (segments.getOrNull(1) != "revoke-self") return authenticate(segments[1], body(request))
            "GET ws" -> return upgrade(request) // the one-time ticket is its credential
        }
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ")
        if (token == null || token !in tokens) return error(401, "unauthorized", "Sign in again")
        return when ("$method ${segments.take(2).joinToString("/")}${if (segments.size > 2) "/" + segments[2] else ""}") {
            "POST auth/revoke-self" -> { tokens -= token; json(JsonObject()) }
            "GET snapshot" -> json(snapshot())
            "POST tickets" -> json(JsonObject().apply {
                addProperty("ticket", UUID.randomUUID().toString().also { tickets += it })
                addProperty("expires_in", 60)
            })
            "GET limits" -> json(limits ?: refreshLimits())
            "POST limits/refresh" -> json(refreshLimits())
            "GET limit-automations" -> json(JsonObject().apply { add("automations", JsonArray().apply { automations.forEach(::add) }) })
            "POST limit-automations" -> createAutomation(body(request))
            "GET schedules" -> json(JsonObject().apply { add("actions", JsonArray().apply { schedules.forEach(::add) }) })
            "POST schedules" -> createSchedule(body(request))
            "POST files" -> upload(request)
            "POST voice/transcribe" -> transcribe(request)
            else -> changeById(method, segments, body(request))
        }
    }

    private fun authenticate(kind: String, body: JsonObject): MockResponse {
        val accepted = when (kind) {
            "login" -> body.text("password") == password
            "pair" -> pairingCodes.remove(body.text("token"))
            else -> return error(404, "not_found", "No such call")
        }
        if (!accepted) {
            return if (kind == "login") error(401, "invalid_password", "Wrong password")
            else error(401, "invalid_pairing_code", "Pairing code is invalid or already used")
        }
        val token = UUID.randomUUID().toString().also { tokens += it }
        return json(JsonObject().apply { addProperty("token", token); addProperty("token_id", "tok-${nextId++}") })
    }

    /** Topology, automation and schedule calls that name an id. */
    private fun changeById(method: String, segments: List<String>, body: JsonObject): MockResponse {
        val kind = segments[0]
        val id = segments.getOrNull(1)
        val focus = segments.getOrNull(2) == "focus"
        when {
            kind == "workspaces" && id == null && method == "POST" -> {
                val label = body.text("label")?.takeIf { it.isNotBlank() } ?: return error(400, "invalid_request", "label is required")
                val workspace = Workspace("w${nextId++}", label, body.text("cwd")).also { workspaces += it }
                addTab(workspace, "shell")
                emit("workspace.created", JsonObject().apply { addProperty("workspace_id", workspace.id) })
                return json(JsonObject().apply { addProperty("workspace_id", workspace.id) })
            }
            kind == "tabs" && id == null && method == "POST" -> {
                val workspace = workspaces.firstOrNull { it.id == body.text("workspace_id") }
                    ?: return error(404, "not_found", "No such workspace")
                val tab = addTab(workspace, body.text("label") ?: "shell", body.text("cwd"))
                emit("tab.created", JsonObject().apply { addProperty("tab_id", tab.id) })
                return json(JsonObject().apply { addProperty("tab_id", tab.id) })
            }
            kind == "workspaces" -> {
                val workspace = workspaces.firstOrNull { it.id == id } ?: return error(404, "not_found", "No such workspace")
                when {
                    focus && method == "POST" -> focusedWorkspace = workspace.id
                    method == "PATCH" -> workspace.label = body.text("label") ?: workspace.label
                    method == "DELETE" -> {
                        workspaces -= workspace
                        tabs.removeAll { it.workspaceId == workspace.id }
                        panes.filter { it.workspaceId == workspace.id }.forEach(::closePane)
                    }
                    else -> return error(405, "method_not_allowed", "Not allowed")
                }
                emit("workspace.changed", JsonObject().apply { addProperty("workspace_id", workspace.id) })
            }
            kind == "tabs" -> {
                val tab = tabs.firstOrNull { it.id == id } ?: return error(404, "not_found", "No such tab")
                when {
                    focus && method == "POST" -> { focusedTab = tab.id; focusedWorkspace = tab.workspaceId }
                    method == "PATCH" -> tab.label = body.text("label") ?: tab.label
                    method == "DELETE" -> { tabs -= tab; panes.filter { it.tabId == tab.id }.forEach(::closePane) }
                    else -> return error(405, "method_not_allowed", "Not allowed")
                }
                emit("tab.changed", JsonObject().apply { addProperty("tab_id", tab.id) })
            }
            kind == "limit-automations" -> {
                val rule = automations.firstOrNull { it.text("id") == id } ?: return error(404, "not_found", "No such automation")
                when (method) {
                    "PATCH" -> rule.addProperty("enabled", body.get("enabled")?.asBoolean ?: false)
                    "DELETE" -> automations -= rule
                    else -> return error(405, "method_not_allowed", "Not allowed")
                }
                return json(rule)
            }
            kind == "schedules" && method == "DELETE" -> {
                val action = schedules.firstOrNull { it.text("id") == id } ?: return error(404, "not_found", "No such schedule")
                if (action.text("status") == "pending") action.addProperty("status", "cancelled")
                action.addProperty("updated_at", Instant.now().toString())
                return json(action)
            }
            else -> return error(404, "not_found", "No such call")
        }
        return json(JsonObject())
    }

    private fun addTab(workspace: Workspace, label: String, cwd: String? = null): Tab {
        val tab = Tab("t${nextId++}", workspace.id, label).also { tabs += it }
        panes += Pane("p${nextId++}", tab.id, workspace.id, cwd ?: workspace.cwd, null, "unknown")
        return tab
    }

    private fun closePane(pane: Pane) {
        panes -= pane
        pane.holder?.send("terminal.closed", null, JsonObject().apply { addProperty("pane_id", pane.id); addProperty("reason", "pane_closed") })
    }

    private fun snapshot() = JsonObject().apply {
        addProperty("type", "session_snapshot")
        add("snapshot", JsonObject().apply {
            add("workspaces", JsonArray().apply {
                workspaces.forEach { w ->
                    add(JsonObject().apply { addProperty("workspace_id", w.id); addProperty("label", w.label); addProperty("focused", w.id == focusedWorkspace) })
                }
            })
            add("tabs", JsonArray().apply {
                tabs.forEach { t ->
                    add(JsonObject().apply {
                        addProperty("tab_id", t.id); addProperty("workspace_id", t.workspaceId)
                        addProperty("label", t.label); addProperty("focused", t.id == focusedTab)
                    })
                }
            })
            add("panes", JsonArray().apply {
                panes.forEach { p ->
                    add(JsonObject().apply {
                        addProperty("pane_id", p.id); addProperty("workspace_id", p.workspaceId); addProperty("tab_id", p.tabId)
                        addProperty("cwd", p.cwd); addProperty("focused", true); addProperty("agent", p.agent)
                        addProperty("agent_status", p.status); addProperty("foreground_command", p.agent ?: "zsh")
                    })
                }
            })
            add("agents", JsonArray().apply {
                panes.filter { it.agent != null }.forEach { p ->
                    add(JsonObject().apply {
                        addProperty("agent_id", "agent-${p.id}"); addProperty("name", p.agent); addProperty("status", p.status)
                        addProperty("pane_id", p.id); addProperty("workspace_id", p.workspaceId); addProperty("tab_id", p.tabId)
                    })
                }
            })
        })
    }

    /** Each agent's windows are used up by the bytes typed into its pane: 1 % per byte in 5h, 0.1 % in the week. */
    private fun refreshLimits(): JsonObject {
        val now = Instant.now()
        val document = JsonObject().apply {
            addProperty("fetched_at", now.toString())
            addProperty("stale", false)
            addProperty("source", "stub")
            add("agents", JsonArray().apply {
                panes.filter { it.agent != null }.forEach { pane ->
                    add(JsonObject().apply {
                        addProperty("agent", pane.agent)
                        addProperty("provider", "stub-provider")
                        addProperty("account_id", "acct-${pane.agent}")
                        add("windows", JsonArray().apply {
                            listOf(Triple("5h", 1.0, 5L), Triple("week", 0.1, 168L)).forEach { (name, perByte, hours) ->
                                val used = (pane.typedBytes * perByte).coerceAtMost(100.0)
                                add(JsonObject().apply {
                                    addProperty("name", name)
                                    addProperty("used_percent", used)
                                    addProperty("remaining_percent", 100.0 - used)
                                    addProperty("resets_at", now.plusSeconds(hours * 3600).toString())
                                })
                            }
                        })
                    })
                }
            })
        }
        limits = document
        checkAutomations(document, now)
        return document
    }

    /** An enabled rule whose agent has 10 % or less of its 5h window left types its command into that agent's pane. */
    private fun checkAutomations(document: JsonObject, now: Instant) {
        automations.forEach { rule ->
            val agent = document.getAsJsonArray("agents").map { it.asJsonObject }.firstOrNull { it.text("agent") == rule.text("agent") }
                ?: return@forEach
            val remaining = agent.getAsJsonArray("windows")[0].asJsonObject.get("remaining_percent").asDouble
            rule.addProperty("last_remaining_percent", remaining)
            rule.addProperty("last_checked_at", now.toString())
            if (rule.get("enabled").asBoolean && remaining <= 10.0) {
                panes.firstOrNull { it.agent == rule.text("agent") }?.let { type(it, rule.text("command") + "\r") }
                rule.addProperty("last_triggered_at", now.toString())
            }
        }
    }

    private fun createAutomation(body: JsonObject): MockResponse {
        val agent = body.text("agent")?.takeIf { it.isNotBlank() }
        val command = body.text("command")?.takeIf { it.isNotBlank() }
        if (agent == null || command == null) return error(400, "invalid_request", "agent and command are required")
        val rule = JsonObject().apply {
            addProperty("id", "rule-${nextId++}")
            addProperty("agent", agent)
            addProperty("command", command)
            listOf("provider", "account_id", "workspace_id").forEach { key -> body.text(key)?.let { addProperty(key, it) } }
            addProperty("enabled", true)
        }
        automations += rule
        return json(rule)
    }

    private fun createSchedule(body: JsonObject): MockResponse {
        val pane = panes.firstOrNull { it.id == body.text("pane_id") } ?: return error(404, "not_found", "No such pane")
        val executeAt = runCatching { Instant.parse(body.text("execute_at")) }.getOrNull()
            ?: return error(400, "invalid_request", "execute_at must be an ISO-8601 instant")
        val command = body.text("command")?.takeIf { it.isNotEmpty() } ?: return error(400, "invalid_request", "command is required")
        val now = Instant.now().toString()
        val action = JsonObject().apply {
            addProperty("id", "sched-${nextId++}")
            addProperty("pane_id", pane.id)
            addProperty("execute_at", executeAt.toString())
            add("steps", JsonArray().apply {
                add(JsonObject().apply { addProperty("type", "text"); addProperty("text", command) })
                if (body.get("send_enter")?.asBoolean != false) {
                    add(JsonObject().apply { addProperty("type", "keys"); add("keys", JsonArray().apply { add("Enter") }) })
                }
            })
            addProperty("status", "pending")
            addProperty("attempts", 0)
            addProperty("created_at", now)
            addProperty("updated_at", now)
        }
        schedules += action
        return json(action)
    }

    private fun runDueSchedules() {
        val now = Instant.now()
        schedules.filter { it.text("status") == "pending" && !Instant.parse(it.text("execute_at")).isAfter(now) }.forEach { action ->
            action.addProperty("attempts", action.get("attempts").asInt + 1)
            action.addProperty("updated_at", now.toString())
            val pane = panes.firstOrNull { it.id == action.text("pane_id") }
            if (pane == null) {
                action.addProperty("status", "failed")
                action.addProperty("last_error", "pane is gone")
                return@forEach
            }
            action.getAsJsonArray("steps").map { it.asJsonObject }.forEach { step ->
                type(pane, step.text("text") ?: step.getAsJsonArray("keys")?.joinToString("") { if (it.asString == "Enter") "\r" else "" }.orEmpty())
            }
            action.addProperty("status", "done")
            action.addProperty("executed_at", now.toString())
            emit("schedule.executed", JsonObject().apply { addProperty("pane_id", pane.id) })
        }
    }

    private fun upload(request: RecordedRequest): MockResponse {
        val files = JsonArray()
        parts(request).filter { it.first == "files" }.forEach { (_, name, bytes) ->
            val target = File(uploads, File(name).name.ifEmpty { "upload" })
            target.writeBytes(bytes)
            files.add(JsonObject().apply { addProperty("path", target.absolutePath); addProperty("name", target.name); addProperty("size", bytes.size) })
        }
        return json(JsonObject().apply { add("files", files) })
    }

    /** The speech recogniser stand-in: it reads back the words that the microphone stand-in stored. */
    private fun transcribe(request: RecordedRequest): MockResponse {
        val audio = parts(request).firstOrNull { it.first == "audio" }?.third ?: return error(400, "invalid_request", "audio is required")
        val text = String(audio, Charsets.UTF_8)
        if (!text.startsWith(SPEECH_HEADER)) return error(422, "no_speech", "No speech recognised")
        return json(JsonObject().apply { addProperty("text", text.removePrefix(SPEECH_HEADER)) })
    }

    /** Multipart parts as (field name, file name, bytes). */
    private fun parts(request: RecordedRequest): List<Triple<String, String, ByteArray>> {
        val boundary = request.getHeader("Content-Type")?.substringAfter("boundary=", "") ?: return emptyList()
        val result = mutableListOf<Triple<String, String, ByteArray>>()
        MultipartReader(Buffer().write(request.body.readByteArray()), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1).orEmpty()
                val fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1).orEmpty()
                result += Triple(name, fileName, part.body.readByteArray())
            }
        }
        return result
    }

    /** Line-echo terminal: characters come back as typed, Enter prints the line back and a new prompt. */
    private fun type(pane: Pane, text: String) {
        pane.typedBytes += text.toByteArray().size
        val out = StringBuilder()
        text.forEach { c ->
            when (c) {
                '\r', '\n' -> { out.append("\r\n").append(pane.line).append("\r\n$ "); pane.line.clear() }
                '\u007f', '\b' -> if (pane.line.isNotEmpty()) { pane.line.setLength(pane.line.length - 1); out.append("\b \b") }
                else -> { pane.line.append(c); out.append(c) }
            }
        }
        pane.output.append(out)
        pane.holder?.frame(pane, out.toString())
    }

    private fun emit(event: String, data: JsonObject) {
        sessions.filter { it.subscribed }.forEach {
            it.send("event", null, JsonObject().apply { addProperty("event", event); add("data", data) })
        }
    }

    private fun upgrade(request: RecordedRequest): MockResponse {
        val protocol = request.getHeader("Sec-WebSocket-Protocol").orEmpty()
        if (!tickets.remove(protocol.removePrefix("tormelio.ticket."))) return error(401, "invalid_ticket", "Unknown ticket")
        return MockResponse().withWebSocketUpgrade(Session()).setHeader("Sec-WebSocket-Protocol", protocol)
    }

    /** One client WebSocket: events subscription and the panes it holds. */
    private inner class Session : WebSocketListener() {
        var socket: WebSocket? = null
        @Volatile var subscribed = false

        fun send(type: String, id: String?, payload: JsonObject) {
            socket?.send(JsonObject().apply {
                addProperty("v", 1); addProperty("type", type); id?.let { addProperty("id", it) }; add("payload", payload)
            }.toString())
        }

        fun frame(pane: Pane, text: String) = send("terminal.frame", null, JsonObject().apply {
            addProperty("pane_id", pane.id)
            addProperty("seq", ++pane.seq)
            addProperty("bytes", Base64.getEncoder().encodeToString(text.toByteArray()))
        })

        override fun onOpen(webSocket: WebSocket, response: Response) {
            socket = webSocket
            sessions += this
            send("hello", null, JsonObject().apply { addProperty("server", "stub") })
        }

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(lock) {
            val message = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: return
            val id = message.text("id")
            val payload = message.getAsJsonObject("payload") ?: JsonObject()
            val pane = panes.firstOrNull { it.id == payload.text("pane_id") }
            val paneReply = JsonObject().apply { addProperty("pane_id", payload.text("pane_id")) }
            when (message.text("type")) {
                "events.subscribe" -> { subscribed = true; send("events.subscribed", id, JsonObject()) }
                "terminal.attach" -> when {
                    pane == null -> send("error", id, JsonObject().apply { addProperty("code", "not_found"); addProperty("message", "No such pane") })
                    pane.holder != null && pane.holder != this && payload.get("takeover")?.asBoolean != true ->
                        send("terminal.busy", id, paneReply.apply { addProperty("observable", true) })
                    else -> {
                        pane.holder?.takeIf { it != this }?.send("terminal.closed", null, JsonObject().apply {
                            addProperty("pane_id", pane.id); addProperty("reason", "taken")
                        })
                        pane.holder = this
                        send("terminal.attached", id, paneReply)
                        frame(pane, pane.output.toString())
                    }
                }
                "terminal.input" -> if (pane?.holder == this) {
                    type(pane, String(Base64.getDecoder().decode(payload.text("base64").orEmpty())))
                }
                "terminal.resize" -> Unit
                "terminal.detach" -> {
                    if (pane?.holder == this) pane.holder = null
                    send("terminal.closed", id, paneReply.apply { addProperty("reason", "detached") })
                }
                else -> send("error", id, JsonObject().apply { addProperty("code", "unknown_type"); addProperty("message", "Unknown message") })
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            release()
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = release()

        private fun release() = synchronized(lock) {
            sessions -= this
            panes.filter { it.holder == this }.forEach { it.holder = null }
        }
    }

    private fun body(request: RecordedRequest): JsonObject =
        runCatching { JsonParser.parseString(request.body.clone().readUtf8()).asJsonObject }.getOrNull() ?: JsonObject()

    private fun JsonObject.text(name: String): String? = get(name)?.takeUnless(JsonElement::isJsonNull)?.asString

    private fun json(body: JsonObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun error(status: Int, code: String, message: String) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json")
        .setBody(JsonObject().apply { addProperty("error", message); addProperty("code", code) }.toString())

    companion object {
        /** `server [port] [password]`; then reads `agent <pane> <status>` and `pair` from standard input. */
        @JvmStatic fun main(args: Array<String>) {
            val stub = TormelioServerStub(args.getOrNull(1) ?: "tormelio")
            stub.start(args.getOrNull(0)?.toInt() ?: 0)
            println("Tormelio server stand-in on https://127.0.0.1:${stub.server.port}")
            println("password: ${stub.password}")
            println("pairing link: ${stub.pairingLink()}")
            println("console: agent <pane> <status> | pair")
            generateSequence(::readLine).forEach { line ->
                val words = line.trim().split(Regex("\\s+"))
                when {
                    words[0] == "agent" && words.size == 3 -> println(if (stub.setAgentStatus(words[1], words[2])) "ok" else "no such pane")
                    words[0] == "pair" -> println("pairing link: ${stub.pairingLink()}")
                    words[0].isNotEmpty() -> println("unknown command")
                }
            }
        }
    }
}
