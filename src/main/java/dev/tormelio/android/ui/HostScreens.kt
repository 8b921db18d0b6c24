/*
 * Compose screens for adding, trusting, signing in to and listing hosts. Each reads the
 * TormelioState it is given and sends user actions to TormelioViewModel, keeping only typed text
 * as local state. What a button leads to is decided by the view model. hostItems adds rows to a
 * caller's LazyColumn rather than drawing its own scrolling container.
 */
package dev.tormelio.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import dev.tormelio.android.data.repo.ConnectionStage
import dev.tormelio.android.data.repo.PendingTrust
import dev.tormelio.android.data.repo.TormelioState

/**
 * Collects either a pairing link or a host and port, and passes the raw strings on with no parsing
 * or checks here.
 */
@Composable
fun AddHostScreen(viewModel: TormelioViewModel, state: TormelioState, onCancel: (() -> Unit)?) {
    // rememberSaveable keeps the typed text across configuration changes such as rotation.
    var link by rememberSaveable { mutableStateOf("") }
    var host by rememberSaveable { mutableStateOf("") }
    var port by rememberSaveable { mutableStateOf("") }
    var label by rememberSaveable { mutableStateOf("") }
    Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Add host", style = MaterialTheme.typography.headlineSmall)
        if (state.stage == ConnectionStage.DISCOVERING) Text("Checking the host's key…")
        OutlinedTextField(link, { link = it }, Modifier.fillMaxWidth(), label = { Text("Pairing link") }, singleLine = true)
        // The label typed under the address section is also sent with a link.
        Button(onClick = { viewModel.addHostByLink(label, link) }) { Text("Add by link") }
        Text("Or by address", style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(host, { host = it }, Modifier.fillMaxWidth(), label = { Text("Host") }, singleLine = true)
        OutlinedTextField(
            port, { port = it }, Modifier.fillMaxWidth(), label = { Text("Port") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        OutlinedTextField(label, { label = it }, Modifier.fillMaxWidth(), label = { Text("Label") }, singleLine = true)
        Button(onClick = { viewModel.addHostByAddress(host, port, label) }) { Text("Add by address") }
        // A null onCancel hides the Cancel button.
        if (onCancel != null) TextButton(onClick = onCancel) { Text("Cancel") }
    }
}

@Composable
fun TrustDialog(pending: PendingTrust, onTrust: () -> Unit, onReject: () -> Unit) {
    // Tapping outside or pressing back counts as Reject, so the dialog never closes without a
    // decision.
    AlertDialog(
        onDismissRequest = onReject,
        title = { Text("Trust this host?") },
        text = {
            Column {
                Text(pending.label)
                Text("${pending.profile.host}:${pending.profile.port}")
                // The key fingerprint is shown so the user can compare it with the host before
                // trusting.
                Text("Key: ${pending.profile.fingerprint}")
            }
        },
        confirmButton = { Button(onClick = onTrust) { Text("Trust") } },
        dismissButton = { TextButton(onClick = onReject) { Text("Reject") } },
    )
}

@Composable
fun LoginScreen(viewModel: TormelioViewModel, state: TormelioState) {
    var password by rememberSaveable { mutableStateOf("") }
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // With no active host the title reads just "Sign in to ".
        Text("Sign in to ${state.activeHost?.label.orEmpty()}", style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(
            password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Password") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
        )
        // Disabled while a sign-in is in progress, so a second press cannot start another login.
        Button(onClick = { viewModel.login(password) }, enabled = state.stage != ConnectionStage.AUTHENTICATING) { Text("Sign in") }
        // Leaves this screen by disconnecting instead of signing in.
        TextButton(onClick = viewModel::disconnect) { Text("Not now") }
    }
}

/** Saved hosts, keyed by id; the active one offers refresh, disconnect and sign out. */
fun LazyListScope.hostItems(viewModel: TormelioViewModel, state: TormelioState, onAddHost: () -> Unit) {
    item { Text("Hosts", style = MaterialTheme.typography.titleMedium) }
    val hosts = state.hosts
    // Stable item keys let Compose keep each card's state tied to its host when hosts are added or
    // removed.
    items(hosts.size, ItemsKeyFunction(HostIdGetter, hosts), ItemsContentTypeFunction(ItemsDefaultContentType, hosts)) { index ->
        val host = hosts[index]
        // A null activeHostId marks no row as active.
        val active = host.id == state.activeHostId
        Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
            Column(Modifier.padding(12.dp)) {
                Text(host.label + if (active) " (active)" else "", style = MaterialTheme.typography.titleSmall)
                Text(hostAddress(host.profile.host, host.profile.port))
                Text(if (host.authenticated) "Signed in" else "Signed out")
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    if (active) {
                        OutlinedButton(onClick = viewModel::refreshAll) { Text("Refresh") }
                        OutlinedButton(onClick = viewModel::disconnect) { Text("Disconnect") }
                        // Sign out appears only on the active host, and only while it is signed
                        // in.
                        if (host.authenticated) OutlinedButton(onClick = viewModel::logout) { Text("Sign out") }
                    } else {
                        OutlinedButton(onClick = { viewModel.selectHost(host.id) }) { Text("Use") }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Both removal buttons show on every host, active or not.
                    TextButton(onClick = { viewModel.removeHost(host.id) }) { Text("Remove") }
                    TextButton(onClick = { viewModel.revokeAndRemoveHost(host.id) }) { Text("Revoke and remove") }
                }
            }
        }
    }
    item { Button(onClick = onAddHost) { Text("Add host") } }
}

private fun hostAddress(host: String, port: Int) = if (host.contains(':')) "[$host]:$port" else "$host:$port"
