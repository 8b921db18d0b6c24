/*
 * Compose screens for usage limits, limit automations and scheduled pane commands across hosts.
 * Each screen collects a repository StateFlow, lists one section per host, and sends every button
 * press to TormelioViewModel. The lists change only when those flows emit again. Private helpers
 * share the refresh row, the dismissible notice and the per-host header. The two forms build
 * create requests from typed text without validating it.
 */
package dev.tormelio.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.tormelio.android.data.model.HostLimitsStatus
import dev.tormelio.android.data.model.LimitAutomationCreateRequest
import dev.tormelio.android.data.model.ScheduleCreateRequest
import dev.tormelio.android.data.repo.TormelioState
import java.text.DateFormat
import java.time.Instant
import java.util.Date

/**
 * Shows the view model's current notice in the error colour, with an OK button that clears it.
 * Nothing is drawn while the notice is null.
 */
@Composable
private fun Notice(viewModel: TormelioViewModel) {
    val notice by viewModel.notice.collectAsState()
    notice?.let {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(it, Modifier.weight(1f), color = MaterialTheme.colorScheme.error)
            TextButton(onClick = viewModel::clearNotice) { Text("OK") }
        }
    }
}

/**
 * The last refresh shows as a local time of day only; null reads "Not refreshed yet". The Refresh
 * button stays enabled while a refresh runs.
 */
@Composable
private fun RefreshRow(lastRefreshAtMillis: Long?, refreshing: Boolean, onRefresh: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            lastRefreshAtMillis?.let { "Last refresh ${DateFormat.getTimeInstance().format(Date(it))}" } ?: "Not refreshed yet",
            Modifier.weight(1f),
        )
        if (refreshing) Text("Refreshing…")
        TextButton(onClick = onRefresh) { Text("Refresh") }
    }
}

/**
 * A host's loading line and its error can both show at once.
 */
@Composable
private fun HostHeader(label: String, loading: Boolean, error: String?) {
    Text(label, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp))
    if (loading) Text("Loading…")
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}

/**
 * Rounds to a whole percent: 42.6 gives "43%", 0.4 gives "0%", and null gives "?".
 */
private fun percent(value: Double?) = value?.let { "%.0f%%".format(it) } ?: "?"

@Composable
fun LimitsScreen(viewModel: TormelioViewModel) {
    val limits by viewModel.repository.limitsState.collectAsState()
    val automations by viewModel.repository.automationsState.collectAsState()
    // Runs once when the screen enters composition and loads automations. Limits are not refreshed
    // here, only from the Refresh row.
    LaunchedEffect(Unit) { viewModel.refreshAutomations() }
    Column(Modifier.padding(horizontal = 16.dp).verticalScroll(rememberScrollState())) {
        RefreshRow(limits.lastRefreshAtMillis, limits.refreshing, viewModel::refreshLimits)
        Notice(viewModel)
        limits.hosts.forEach { host ->
            Text(host.label, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp))
            // Each host's status decides what follows its label: a placeholder, a sign-in hint,
            // the failure, or the fetched document. For Failed, code and message are joined with
            // nulls skipped, so "429" and "busy" give "Failed: 429: busy".
            when (val status = host.status) {
                HostLimitsStatus.Loading -> Text("Loading…")
                HostLimitsStatus.Unauthenticated -> Text("Sign in to view limits")
                is HostLimitsStatus.Failed -> Text("Failed: " + listOfNotNull(status.code, status.message).joinToString(": "))
                is HostLimitsStatus.Available -> {
                    val document = status.document
                    // Missing parts drop out. No fetchedAt, stale and no source gives "Fetched ?
                    // (stale)".
                    Text(
                        "Fetched ${document.fetchedAt ?: "?"}" + (if (document.stale) " (stale)" else "") +
                            document.source?.let { " from $it" }.orEmpty(),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // A document can be available and still carry an error, which is shown under
                    // the fetch line.
                    document.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    document.agents.forEach { agent ->
                        Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                            Column(Modifier.padding(12.dp)) {
                                // Null agent, provider or account values are skipped, so the title
                                // never has empty separators.
                                Text(listOfNotNull(agent.agent, agent.provider, agent.accountId).joinToString(" · "))
                                // Each window reads like "name: 12% left, 88% used, resets X". The
                                // reset part appears only when resetsAt is present, and an unknown
                                // percent shows "?".
                                agent.windows.forEach { window ->
                                    Text(
                                        "${window.name}: ${percent(window.remainingPercent)} left, ${percent(window.usedPercent)} used" +
                                            window.resetsAt?.let { ", resets $it" }.orEmpty(),
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
        Text("Automations", style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(top = 16.dp))
        // Automations are listed per host from their own state, independent of the limits list
        // above.
        automations.hosts.forEach { host ->
            HostHeader(host.label, host.loading, host.error)
            host.rules.forEach { rule ->
                Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    Column(Modifier.padding(12.dp)) {
                        Text("${rule.agent} → ${rule.command}")
                        // The enabled flag is always appended, so this line is never empty even
                        // when every id is null.
                        Text(
                            listOfNotNull(rule.provider, rule.accountId, rule.workspaceId, if (rule.enabled) "enabled" else "disabled")
                                .joinToString(" · "),
                        )
                        rule.lastPercent?.let { Text("Last seen ${percent(it)} left") }
                        rule.lastChecked?.let { Text("Checked $it") }
                        rule.lastTrigger?.let { Text("Triggered $it") }
                        rule.lastError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                        Row {
                            // Sends the opposite of the rule's current flag. The button label
                            // changes only after the automations state emits the new value.
                            TextButton(onClick = { viewModel.setAutomationEnabled(host.hostId, rule.id, !rule.enabled) }) {
                                Text(if (rule.enabled) "Disable" else "Enable")
                            }
                            TextButton(onClick = { viewModel.deleteAutomation(host.hostId, rule.id) }) { Text("Delete") }
                        }
                    }
                }
            }
            // The form is hidden for hosts whose automations failed to load, but it is shown while
            // they are still loading.
            if (host.error == null) AutomationForm { viewModel.createAutomation(host.hostId, it) }
        }
    }
}

/**
 * Fields use remember, so they last across recompositions but reset when the form leaves
 * composition. They are not cleared after a create.
 */
@Composable
private fun AutomationForm(onCreate: (LimitAutomationCreateRequest) -> Unit) {
    var agent by remember { mutableStateOf("") }
    var command by remember { mutableStateOf("") }
    var provider by remember { mutableStateOf("") }
    var account by remember { mutableStateOf("") }
    var workspace by remember { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        OutlinedTextField(agent, { agent = it }, Modifier.fillMaxWidth(), label = { Text("Agent") }, singleLine = true)
        OutlinedTextField(command, { command = it }, Modifier.fillMaxWidth(), label = { Text("Command") }, singleLine = true)
        OutlinedTextField(provider, { provider = it }, Modifier.fillMaxWidth(), label = { Text("Provider (optional)") }, singleLine = true)
        OutlinedTextField(account, { account = it }, Modifier.fillMaxWidth(), label = { Text("Account (optional)") }, singleLine = true)
        OutlinedTextField(workspace, { workspace = it }, Modifier.fillMaxWidth(), label = { Text("Workspace (optional)") }, singleLine = true)
        // Agent and the optional fields are trimmed, and blank optional fields become null, but
        // the command goes out untrimmed. Provider "  " is sent as null; command " ls " keeps its
        // spaces.
        Button(onClick = {
            onCreate(
                LimitAutomationCreateRequest(
                    agent.trim(), command, provider.trim().ifEmpty { null }, account.trim().ifEmpty { null }, workspace.trim().ifEmpty { null },
                ),
            )
        }) { Text("Create automation") }
    }
}

/**
 * Lists each host's scheduled actions and shows a create form for each host whose session snapshot
 * has panes.
 */
@Composable
fun SchedulesScreen(viewModel: TormelioViewModel, state: TormelioState) {
    val schedules by viewModel.repository.schedulesState.collectAsState()
    Column(Modifier.padding(horizontal = 16.dp).verticalScroll(rememberScrollState())) {
        RefreshRow(schedules.lastRefreshAtMillis, schedules.refreshing, viewModel::refreshSchedules)
        Notice(viewModel)
        schedules.hosts.forEach { host ->
            HostHeader(host.label, host.loading, host.error)
            host.actions.forEach { action ->
                Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    Column(Modifier.padding(12.dp)) {
                        Text("Pane ${action.paneId} at ${action.executeAt}")
                        // Each step shows its text, else its keys joined by spaces, else its type.
                        // Steps are joined with " + ", so a text step "make" followed by keys
                        // [Enter] reads "make + Enter".
                        Text(action.steps.joinToString(" + ") { step -> step.text ?: step.keys.joinToString(" ").ifEmpty { step.type } })
                        Text("Status: ${action.status}, attempts ${action.attempts}" + action.executedAt?.let { ", ran $it" }.orEmpty())
                        action.lastError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                        // Only actions whose status is exactly "pending" get a Cancel button.
                        if (action.status == "pending") {
                            TextButton(onClick = { viewModel.cancelSchedule(host.hostId, action.id) }) { Text("Cancel") }
                        }
                    }
                }
            }
            // Pane ids come from the host's snapshot in the shared state, with null ids dropped.
            // No snapshot gives an empty list.
            val panes = state.snapshotsByHost[host.hostId]?.panes.orEmpty().mapNotNull { it.paneId }
            // The non-empty check matters because ScheduleForm starts on panes.first(), which
            // throws on an empty list.
            if (host.error == null && panes.isNotEmpty()) ScheduleForm(panes) { viewModel.createSchedule(host.hostId, it) }
        }
    }
}

@Composable
private fun ScheduleForm(panes: List<String>, onCreate: (ScheduleCreateRequest) -> Unit) {
    // The first pane is chosen only when the form first composes. Later changes to panes do not
    // reset the selection.
    var pane by remember { mutableStateOf(panes.first()) }
    var command by remember { mutableStateOf("") }
    // Defaults to one minute after the form is first shown, as an ISO-8601 UTC instant ending in
    // Z. It does not move forward as time passes.
    var executeAt by remember { mutableStateOf(Instant.now().plusSeconds(60).toString()) }
    var sendEnter by remember { mutableStateOf(true) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row {
            // The selected pane is drawn in brackets.
            panes.forEach { id ->
                TextButton(onClick = { pane = id }) { Text(if (id == pane) "[$id]" else id) }
            }
        }
        OutlinedTextField(command, { command = it }, Modifier.fillMaxWidth(), label = { Text("Command") }, singleLine = true)
        OutlinedTextField(executeAt, { executeAt = it }, Modifier.fillMaxWidth(), label = { Text("At (ISO-8601)") }, singleLine = true)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(sendEnter, { sendEnter = it })
            Text("Send Enter")
        }
        // The time is only trimmed here, not parsed, so any text is sent on as typed.
        Button(onClick = { onCreate(ScheduleCreateRequest(pane, executeAt.trim(), command, sendEnter)) }) { Text("Schedule") }
    }
}
