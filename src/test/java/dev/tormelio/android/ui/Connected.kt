/*
 * Test fixture that launches the app, pairs it with a fresh server stub through the stub's pairing
 * link, and waits until the live connection is up. The label "desk" is given and the notification
 * prompt is granted first. The ViewModel is the one the activity itself uses, so tests can read
 * its state directly.
 */
package dev.tormelio.android.ui

import androidx.lifecycle.ViewModelProvider
import dev.tormelio.android.MainActivity
import dev.tormelio.stubs.Screen
import dev.tormelio.stubs.TormelioServerStub

/** The app on the phone stand-in, paired with a server stand-in through its link and connected. */
class Connected {
    val server = TormelioServerStub("secret").apply { start() }
    val screen = Screen.launch()
    /**
     * Looks up the ViewModel from the activity's store, so it is the same instance the screen
     * renders.
     */
    val viewModel: TormelioViewModel = ViewModelProvider(screen.activity as MainActivity)[TormelioViewModel::class.java]
    val hostId: String get() = viewModel.state.value.activeHostId!!

    init {
        // The notification prompt is granted before any typing.
        screen.permission(grant = true) // notifications, asked at start
        screen.type("Pairing link", server.pairingLink())
        screen.type("Label", "desk")
        screen.tap("Add by link")
        // If the trust prompt never shows, the failure message lists the screen texts, stage and
        // error.
        check(screen.waitFor("Trust")) { "${screen.texts()} ${viewModel.state.value.stage} ${viewModel.state.value.error}" }
        screen.tap("Trust")
        // Waits for the live socket, not just the REST connection.
        check(screen.waitFor("Live: connected")) { "${viewModel.state.value} ${viewModel.liveState.value}" }
    }

    fun close() {
        screen.close()
        server.shutdown()
    }
}
