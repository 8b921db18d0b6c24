/*
 * Compose screens for the workspaces, tabs and agents in each host's session snapshot.
 * SpacesScreen keeps at most one open form and one pending close as local state. Buttons fill
 * those in, a dialog collects text, and submitting calls the view model with a target captured
 * when the button was pressed. TabRow draws the tabs inside each workspace card, and AgentsScreen
 * lists agents with links to their panes.
 */
package dev.tormelio.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.tormelio.android.data.model.SessionSnapshot
import dev.tormelio.android.data.model.tabActivityLabel
import dev.tormelio.android.data.model.tabAgentSummary
import dev.tormelio.android.data.repo.HostSummary
import dev.tormelio.android.data.repo.TormelioState

/** A dialog with a label and, when [withCwd], a working folder. */
private data class TopologyForm(val title: String, val withCwd: Boolean, val submit: (label: String, cwd: String) -> Unit)

@Composable
fun SpacesScreen(viewModel: TormelioViewModel, state: TormelioState, onOpenPane: (String, String) -> Unit) {
    /**
     * The live stage name is lowercased, and any detail is appended in brackets after it.
     */
    val live by viewModel.liveState.collectAsState()
    var form by remember { mutableStateOf<TopologyForm?>(null) }
    /**
     * Only one edit form and one close confirmation can be pending; starting another replaces it.
     */
    var closing by remember { mutableStateOf<TopologyTarget?>(null) }
    Column(Modifier.padding(horizontal = 16.dp).verticalScroll(rememberScrollState())) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Live: ${live.stage.name.lowercase()}" + live.detail?.let { " ($it)" }.orEmpty(), Modifier.padding(top = 12.dp))
            TextButton(onClick = viewModel::refreshAll) { Text("Refresh") }
        }
        // Only signed-in hosts are listed here.
        state.hosts.filter { it.authenticated }.forEach { host ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(host.label, style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(top = 8.dp))
                TextButton(onClick = {
                    form = TopologyForm("New workspace", true) { label, cwd -> viewModel.createWorkspace(host.id, label, cwd) }
                }) { Text("New workspace") }
            }
            // A snapshot error shows even when a snapshot is also present. A host with no snapshot
            // shows just its header and any error.
            state.snapshotErrorsByHost[host.id]?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            val snapshot = state.snapshotsByHost[host.id] ?: return@forEach
            snapshot.workspaces.forEach { workspace ->
                val workspaceId = workspace.id ?: return@forEach
                val label = workspace.name ?: workspaceId
                Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    Column(Modifier.padding(12.dp)) {
                        Text(label, style = MaterialTheme.typography.titleMedium)
                        Row {
                            // The target is built when Rename is pressed, so the dialog acts on
                            // that workspace and label even if the snapshot changes meanwhile.
                            TextButton(onClick = {
                                val target = TopologyTarget.Workspace(host.id, workspaceId, label)
                                form = TopologyForm("Rename $label", false) { name, _ -> viewModel.renameTopology(target, name) }
                            }) { Text("Rename") }
                            TextButton(onClick = { viewModel.focusWorkspace(host.id, workspaceId) }) { Text("Focus") }
                            // Close only asks first; closeTopology runs from the confirmation
                            // dialog below.
                            TextButton(onClick = { closing = TopologyTarget.Workspace(host.id, workspaceId, label) }) { Text("Close") }
                            TextButton(onClick = {
                                val target = NewTabTarget(host.id, workspaceId, label)
                                form = TopologyForm("New tab in ${target.workspaceLabel}", true) { name, cwd -> viewModel.createTab(target, name, cwd) }
                            }) { Text("New tab") }
                        }
                        snapshot.tabs.filter { it.workspaceId == workspaceId }.forEach { tab ->
                            TabRow(viewModel, host, snapshot, tab, onOpenPane, onEdit = { form = it }, onClose = { closing = it })
                        }
                    }
                }
            }
        }
    }
    /**
     * Keying the fields to the form instance clears them whenever a different form opens. When
     * withCwd is false, cwd stays "" and is still passed to submit.
     */
    form?.let { current ->
        var label by remember(current) { mutableStateOf("") }
        var cwd by remember(current) { mutableStateOf("") }
        // Save submits first and then closes the form. The texts are sent as typed, even when
        // empty.
        AlertDialog(
            onDismissRequest = { form = null },
            title = { Text(current.title) },
            text = {
                Column {
                    OutlinedTextField(label, { label = it }, label = { Text("Label") }, singleLine = true)
                    if (current.withCwd) OutlinedTextField(cwd, { cwd = it }, label = { Text("Folder") }, singleLine = true)
                }
            },
            confirmButton = { Button(onClick = { current.submit(label, cwd); form = null }) { Text("Save") } },
            dismissButton = { TextButton(onClick = { form = null }) { Text("Cancel") } },
        )
    }
    /**
     * Confirmation for closing a workspace or tab. Confirming calls closeTopology and clears the
     * pending target.
     */
    closing?.let { target ->
        AlertDialog(
            onDismissRequest = { closing = null },
            title = { Text("Close ${target.label}?") },
            confirmButton = { Button(onClick = { viewModel.closeTopology(target); closing = null }) { Text("Close it") } },
            dismissButton = { TextButton(onClick = { closing = null }) { Text("Keep") } },
        )
    }
}

/**
 * Draws one tab inside its workspace card. Rename and close requests go back to SpacesScreen
 * through onEdit and onClose rather than opening dialogs here.
 */
@Composable
private fun TabRow(
    viewModel: TormelioViewModel,
    host: HostSummary,
    snapshot: SessionSnapshot,
    tab: dev.tormelio.android.data.model.Tab,
    onOpenPane: (String, String) -> Unit,
    onEdit: (TopologyForm) -> Unit,
    onClose: (TopologyTarget) -> Unit,
) {
    // A tab without an id draws nothing.
    val tabId = tab.id ?: return
    val panes = snapshot.panes.filter { it.tabId == tabId }
    val label = tabActivityLabel(tab, panes)
    // A missing workspace id becomes "". The dialog title uses the tab name, else its activity
    // label.
    val target = TopologyTarget.Tab(host.id, tab.workspaceId.orEmpty(), tabId, tab.name ?: label)
    Column(Modifier.padding(start = 8.dp, top = 4.dp)) {
        // focused is nullable, so only an explicit true adds the dot.
        Text((if (tab.focused == true) "● " else "") + label)
        Text(tabAgentSummary(tab, snapshot).label, style = MaterialTheme.typography.bodySmall)
        Row {
            // Open uses the first pane in the tab that has an id. If no pane has one, no Open
            // button shows.
            panes.firstNotNullOfOrNull { it.paneId }?.let { paneId ->
                TextButton(onClick = OpenPaneAction(onOpenPane, host, paneId)) { Text("Open") }
            }
            TextButton(onClick = { onEdit(TopologyForm("Rename ${target.label}", false) { name, _ -> viewModel.renameTopology(target, name) }) }) {
                Text("Rename")
            }
            TextButton(onClick = { viewModel.focusTab(host.id, tabId) }) { Text("Focus") }
            TextButton(onClick = { onClose(target) }) { Text("Close") }
        }
    }
}

/**
 * Lists agents for every host that has a snapshot, signed in or not; each card opens the agent's
 * pane.
 */
@Composable
fun AgentsScreen(state: TormelioState, onOpenPane: (String, String) -> Unit) {
    Column(Modifier.padding(horizontal = 16.dp).verticalScroll(rememberScrollState())) {
        state.hosts.forEach { host ->
            val snapshot = state.snapshotsByHost[host.id] ?: return@forEach
            Text(host.label, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp))
            snapshot.agents.forEach { agent ->
                val workspace = snapshot.workspaces.firstOrNull { it.id == agent.workspaceId }?.name
                val tab = snapshot.tabs.firstOrNull { it.id == agent.tabId }?.name
                val open = agent.paneId?.let { OpenPaneAction(onOpenPane, host, it) }
                // The card is clickable only when the agent has a pane id.
                Card(Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable(enabled = open != null) { open?.invoke() }) {
                    Column(Modifier.padding(12.dp)) {
                        AgentTitle(agent, listOfNotNull(workspace, tab).joinToString(" / "))
                        Text("Status: ${agent.status.label}")
                    }
                }
            }
        }
    }
}
