/*
 * Turns a session message into a SessionSnapshot by parsing the root, taking its "snapshot" child
 * and mapping four arrays through private converters. Each converter reads fields by alias lists
 * in order through string() and keeps its own JSON text in rawJson.
 */
package dev.tormelio.android.data.model

import com.google.gson.JsonObject

object SnapshotParser {
    /**
     * Never fails on bad input: an unparseable root gives a null wireType, empty lists and rawJson
     * equal to the input text.
     */
    fun parse(raw: String): SessionSnapshot {
        val root = parseObject(raw)
        // A missing or non-object "snapshot" becomes an empty object, so snapshotRawJson is "{}"
        // and every list is empty.
        val snapshot = root?.childObject("snapshot") ?: JsonObject()
        return SessionSnapshot(
            wireType = root?.string("type"),
            rawJson = root?.toString() ?: raw,
            snapshotRawJson = snapshot.toString(),
            workspaces = snapshot.objects("workspaces").map { it.toWorkspace() },
            tabs = snapshot.objects("tabs").map { it.toTab() },
            panes = snapshot.objects("panes").map { it.toPane() },
            agents = snapshot.objects("agents").map { it.toAgent() },
        )
    }

    private fun JsonObject.toWorkspace(): Workspace = Workspace(
        id = string("workspace_id", "id"),
        name = string("name", "title", "label"),
        status = string("status"),
        rawJson = toString(),
    )

    private fun JsonObject.toTab(): Tab = Tab(
        id = string("tab_id", "id"),
        workspaceId = string("workspace_id"),
        name = string("name", "title", "label"),
        status = string("status"),
        focused = boolean("focused"),
        rawJson = toString(),
    )

    /**
     * The stripped terminal title is preferred over the plain title; a missing agent_status is
     * passed to fromWire as null.
     */
    private fun JsonObject.toPane(): Pane = Pane(
        paneId = string("pane_id", "id"),
        workspaceId = string("workspace_id"),
        tabId = string("tab_id"),
        cwd = string("cwd"),
        focused = boolean("focused"),
        agent = string("agent"),
        agentStatus = AgentStatus.fromWire(string("agent_status")),
        terminalTitle = string("terminal_title_stripped", "terminal_title", "title"),
        foregroundCommand = string("foreground_command", "cmdline"),
        rawJson = toString(),
    )

    /**
     * Display name aliases are tried in the listed order, with "agent" last.
     */
    private fun JsonObject.toAgent(): Agent = Agent(
        id = string("agent_id", "id"),
        name = string("name", "display_name", "title", "agent"),
        status = AgentStatus.fromWire(string("status", "agent_status")),
        paneId = string("pane_id"),
        workspaceId = string("workspace_id"),
        tabId = string("tab_id"),
        rawJson = toString(),
    )
}
