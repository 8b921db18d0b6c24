/*
 * Settings rows for agent status notifications and in-app updates, added as items to a caller's
 * LazyColumn. Toggles go straight to the view model's statusNotifier. The update block draws from
 * one UpdateUiState, picks its controls by stage, and sends actions to the view model or its
 * updateManager.
 */
package dev.tormelio.android.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.tormelio.android.BuildConfig
import dev.tormelio.android.data.model.AgentStatus
import dev.tormelio.android.data.notifications.NotificationSettings
import dev.tormelio.android.data.update.UpdateStage
import dev.tormelio.android.data.update.UpdateUiState

/**
 * The whole row is the toggle target and the Switch has no handler of its own, so a tap anywhere
 * on the row flips it exactly once.
 */
@Composable
private fun SettingSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().toggleable(checked, onValueChange = onChange).padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked, onCheckedChange = null)
    }
}

/** Agent status notifications: on or off, and which statuses post one. */
fun LazyListScope.notificationItems(viewModel: TormelioViewModel, settings: NotificationSettings, requestPermission: () -> Unit) {
    item { Text("Notifications", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 16.dp)) }
    item {
        // Turning notifications on also asks for permission; turning them off does not.
        SettingSwitch("Agent status notifications", settings.enabled) {
            viewModel.statusNotifier.setEnabled(it)
            if (it) requestPermission()
        }
    }
    // The order is fixed as DONE, BLOCKED, WORKING, IDLE. These switches stay usable even while
    // the main switch is off.
    val statuses = listOf(AgentStatus.DONE to settings.done, AgentStatus.BLOCKED to settings.blocked, AgentStatus.WORKING to settings.working, AgentStatus.IDLE to settings.idle)
    statuses.forEach { (status, enabled) ->
        item { SettingSwitch("When ${status.label}", enabled) { viewModel.statusNotifier.setStatusEnabled(status, it) } }
    }
}

/** The app's version and its update: check, download with progress, install or dismiss. */
fun LazyListScope.updateItems(viewModel: TormelioViewModel, update: UpdateUiState) {
    item { Text("App update", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 16.dp)) }
    item { Text("Version ${BuildConfig.VERSION_NAME}") }
    item {
        val release = update.release
        when (update.stage) {
            UpdateStage.IDLE -> Button(onClick = viewModel::checkForUpdate) { Text("Check for updates") }
            UpdateStage.CHECKING -> Text("Checking…")
            UpdateStage.DOWNLOADING -> {
                // Guards the division: a totalBytes of 0 shows an empty bar, and 512 of 2048 fills
                // a quarter.
                LinearProgressIndicator(
                    progress = { if (update.totalBytes > 0) update.downloadedBytes.toFloat() / update.totalBytes else 0f },
                    modifier = Modifier.fillMaxWidth(),
                )
                Text("${update.downloadedBytes} of ${update.totalBytes} bytes")
            }
            else -> {
                // Every stage other than IDLE, CHECKING and DOWNLOADING lands here. Without a
                // release, only the error and the buttons show.
                release?.let {
                    Text("Version ${it.version} available (${it.sizeBytes} bytes)")
                    it.notes?.let { notes -> Text(notes) }
                }
                update.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                Row {
                    // READY offers Install, FAILED offers a Retry that downloads again, and every
                    // other stage in this branch offers Download.
                    when (update.stage) {
                        UpdateStage.READY -> Button(onClick = viewModel.updateManager::install) { Text("Install") }
                        UpdateStage.FAILED -> Button(onClick = viewModel::downloadUpdate) { Text("Retry") }
                        else -> Button(onClick = viewModel::downloadUpdate) { Text("Download") }
                    }
                    // Dismiss is offered in every stage of this branch.
                    TextButton(onClick = viewModel.updateManager::dismiss) { Text("Dismiss") }
                }
            }
        }
    }
}
