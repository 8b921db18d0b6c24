/*
 * Picks the screen to show, and wraps it with the bottom bar, an error banner and the trust
 * dialog. The user's chosen route is saved across recreation, but the repository's connection
 * stage overrides it. Without a host, or while a host is being discovered or awaits trust, the
 * add-host screen appears, and a missing sign-in leads to login. Opening a pane from Spaces or
 * Agents records the pane and switches to the terminal route, which renders only while a pane is
 * selected.
 */
package dev.tormelio.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import dev.tormelio.android.data.repo.ConnectionStage

/** Destinations in the bottom bar; ADD_HOST, LOGIN and TERMINAL are reached from the screens. */
private val MAIN_ROUTES = listOf(AppRoute.SPACES, AppRoute.AGENTS, AppRoute.LIMITS, AppRoute.SCHEDULES, AppRoute.SETTINGS)

@Composable
fun TormelioApp(viewModel: TormelioViewModel, requestNotificationPermission: () -> Unit) {
    val state by viewModel.state.collectAsState()
    var route by rememberSaveable { mutableStateOf(AppRoute.SPACES) }
    // Kept only in memory, unlike route.
    var selectedPane by remember { mutableStateOf<SelectedPane?>(null) }
    val openPane: (String, String) -> Unit = { hostId, paneId ->
        selectedPane = SelectedPane(hostId, paneId)
        route = AppRoute.TERMINAL
    }
    // The connection stage wins over the chosen route: no host, a pending trust or a missing
    // sign-in each have their own screen.
    val shown = when {
        // With no hosts, this screen wins whatever route was chosen; once a host is added and the
        // stage moves on, the saved route shows again.
        state.hosts.isEmpty() || state.stage == ConnectionStage.AWAITING_TRUST || state.stage == ConnectionStage.DISCOVERING -> AppRoute.ADD_HOST
        // An error sends the user to login only when the active host is known to be signed out; an
        // error on a signed-in host falls through to the chosen route.
        state.stage == ConnectionStage.NEEDS_LOGIN ||
            (state.stage == ConnectionStage.ERROR && state.activeHost?.authenticated == false) -> AppRoute.LOGIN
        else -> route
    }
    // Back is taken over only while the chosen screen is actually shown and isn't Spaces. It
    // returns to Spaces; on a forced screen or on Spaces it is left to the system.
    BackHandler(enabled = shown == route && route != AppRoute.SPACES) { route = AppRoute.SPACES }
    Scaffold(
        bottomBar = {
            if (shown in MAIN_ROUTES) {
                NavigationBar {
                    MAIN_ROUTES.forEach { item ->
                        NavigationBarItem(
                            selected = item == shown,
                            onClick = { route = item },
                            icon = {},
                            label = { Text(item.title) },
                        )
                    }
                }
            }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The banner sits above every screen until Dismiss clears the repository's error.
            state.error?.let { error ->
                Row(
                    Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.errorContainer).padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(error, Modifier.weight(1f), color = MaterialTheme.colorScheme.onErrorContainer)
                    TextButton(onClick = viewModel::clearError) { Text("Dismiss") }
                }
            }
            when (shown) {
                // onCancel is null when there is no host, because there is nothing to go back to.
                AppRoute.ADD_HOST -> AddHostScreen(viewModel, state, onCancel = { route = AppRoute.SPACES }.takeIf { state.hosts.isNotEmpty() })
                AppRoute.LOGIN -> LoginScreen(viewModel, state)
                AppRoute.SETTINGS -> {
                    val notifications by viewModel.notificationSettings.collectAsState()
                    val update by viewModel.updateManager.state.collectAsState()
                    // Settings is assembled from three groups of list items: hosts, notifications
                    // and updates.
                    LazyColumn(Modifier.padding(horizontal = 16.dp)) {
                        hostItems(viewModel, state, onAddHost = { route = AppRoute.ADD_HOST })
                        notificationItems(viewModel, notifications, requestNotificationPermission)
                        updateItems(viewModel, update)
                    }
                }
                AppRoute.SPACES -> SpacesScreen(viewModel, state, openPane)
                AppRoute.AGENTS -> AgentsScreen(state, openPane)
                AppRoute.LIMITS -> LimitsScreen(viewModel)
                AppRoute.SCHEDULES -> SchedulesScreen(viewModel, state)
                // Renders nothing if no pane was selected.
                AppRoute.TERMINAL -> selectedPane?.let { TerminalScreen(viewModel, it) }
            }
        }
    }
    // Shown only while a pending host exists and the stage is still awaiting trust. Accepting also
    // resets the route to Spaces.
    state.pendingTrust?.takeIf { state.stage == ConnectionStage.AWAITING_TRUST }?.let { pending ->
        TrustDialog(pending, onTrust = { viewModel.acceptTrust(); route = AppRoute.SPACES }, onReject = viewModel::rejectTrust)
    }
}

/**
 * Turns the enum name into a label, for example ADD_HOST into "Add host".
 */
internal val AppRoute.title: String
    get() = name.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }
