/*
 * Chooses display labels for panes and tabs, summarizes a tab's agent, and reads typed values from
 * Gson objects without throwing. The label helpers drop shell names and bare numbers, then fall
 * back through pane, tab and id values. Both tab helpers pick a pane the same way: the first with
 * focused true, else the sole pane, else the first. The JSON readers return null or an empty list
 * when a member is missing or has the wrong type.
 */
package dev.tormelio.android.data.model

import com.google.gson.JsonObject
import com.google.gson.JsonParser

// Shells and bare numbers say nothing about what a pane is doing.
private val GENERIC_PROCESS = Regex("^(?:\\d+|bash|zsh|sh|fish|nu|dash|csh|tcsh)$", RegexOption.IGNORE_CASE)

/**
 * Trims before testing, so " zsh " gives null, "1234" gives null and "vim" gives "vim"; null or
 * blank input also gives null.
 */
fun String?.meaningfulProcessLabel(): String? {
    val value = this?.trim().orEmpty()
    return value.takeIf { it.isNotEmpty() && !GENERIC_PROCESS.matches(it) }
}

/**
 * The title wins over the command, so a title of "bash" falls through to the command.
 */
fun Pane.activityLabel(): String? =
    terminalTitle.meaningfulProcessLabel() ?: foregroundCommand.meaningfulProcessLabel()

/**
 * Name falls back from the agent record to the pane's agent field to "Agent"; status skips UNKNOWN
 * from both, then takes the highest-priority status among all the tab's panes.
 */
fun tabAgentSummary(tab: Tab, snapshot: SessionSnapshot): TabAgentSummary {
    val panes = snapshot.panes.filter { it.tabId == tab.id }
    val focusedPane = panes.firstOrNull { it.focused == true }
        ?: panes.singleOrNull()
        ?: panes.firstOrNull()
    val agent = focusedPane?.let { pane -> snapshot.agents.firstOrNull { it.paneId == pane.paneId } }
    val name = agent?.name?.trim()?.takeIf { it.isNotEmpty() }
        ?: focusedPane?.agent?.trim()?.takeIf { it.isNotEmpty() }
        ?: "Agent"
    val status = agent?.status?.takeIf { it != AgentStatus.UNKNOWN }
        ?: focusedPane?.agentStatus?.takeIf { it != AgentStatus.UNKNOWN }
        ?: panes.mapNotNull { it.agentStatus }.maxByOrNull { it.priority } ?: AgentStatus.UNKNOWN
    return TabAgentSummary(name = name, status = status)
}

/**
 * Meaningful labels are tried first; after them the raw trimmed title and command are accepted
 * even when generic, so a title "zsh" with a command "zsh" and tab name "2" yields "zsh".
 */
fun tabActivityLabel(tab: Tab, panes: List<Pane>): String {
    val focusedPane = panes.firstOrNull { it.focused == true } ?: panes.singleOrNull() ?: panes.firstOrNull()
    return focusedPane?.activityLabel()
        ?: tab.name.meaningfulProcessLabel()
        ?: focusedPane?.terminalTitle?.trim()?.takeIf { it.isNotEmpty() }
        ?: focusedPane?.foregroundCommand?.trim()?.takeIf { it.isNotEmpty() }
        ?: tab.name?.trim()?.takeIf { it.isNotEmpty() }
        ?: focusedPane?.paneId
        ?: tab.id
        ?: "Tab"
}

/**
 * A parse error or a non-object root such as "[1]" gives null.
 */
internal fun parseObject(raw: String): JsonObject? = runCatching {
    JsonParser.parseString(raw)?.takeIf { it.isJsonObject }?.asJsonObject
}.getOrNull()

internal fun JsonObject.childObject(name: String): JsonObject? = runCatching {
    get(name)?.takeIf { it.isJsonObject }?.asJsonObject
}.getOrNull()

/**
 * Array elements that are not objects are dropped.
 */
internal fun JsonObject.objects(name: String): List<JsonObject> = runCatching {
    get(name)?.takeIf { it.isJsonArray }?.asJsonArray
        ?.mapNotNull { it.takeIf { item -> item.isJsonObject }?.asJsonObject }
        ?: emptyList()
}.getOrDefault(emptyList())

/**
 * Names are tried in order, and only JSON strings count, so with {"tab_id": 5, "id": "a"} the
 * result is "a".
 */
internal fun JsonObject.string(vararg names: String): String? {
    val value = names.firstNotNullOfOrNull { name ->
        get(name)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }
    } ?: return null
    return runCatching { value.asString }.getOrNull()
}

/**
 * Only a real JSON boolean counts; the string "true" gives null.
 */
internal fun JsonObject.boolean(name: String): Boolean? {
    val value = get(name) ?: return null
    if (!value.isJsonPrimitive || !value.asJsonPrimitive.isBoolean) return null
    return runCatching { value.asBoolean }.getOrNull()
}
