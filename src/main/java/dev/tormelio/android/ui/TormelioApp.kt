package dev.tormelio.android.ui

import androidx.compose.foundation.layout.Column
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
    // The connection stage wins over the chosen route: no host, a pending trust or a missing
    // sign-in each have their own screen.
    val shown = when {
        state.hosts.isEmpty() || state.stage == ConnectionStage.AWAITING_TRUST -> AppRoute.ADD_HOST
        state.stage == ConnectionStage.NEEDS_LOGIN -> AppRoute.LOGIN
        else -> route
    }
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
            Text(shown.title)
        }
    }
}

internal val AppRoute.title: String
    get() = name.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }
