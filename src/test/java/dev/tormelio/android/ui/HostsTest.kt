/*
 * End-to-end Robolectric tests of host management against a server stub whose password is
 * "secret". They cover adding a host by link or by address, the trust prompt, password sign-in,
 * switching and removing hosts, revoking tokens, and reconnecting at start. State is checked both
 * on screen and through the activity's ViewModel.
 */
package dev.tormelio.android.ui

import androidx.lifecycle.ViewModelProvider
import dev.tormelio.android.MainActivity
import dev.tormelio.android.data.api.ApiException
import dev.tormelio.android.data.repo.ConnectionStage
import dev.tormelio.android.data.security.PinnedHostConnector
import dev.tormelio.android.data.store.HostStore
import dev.tormelio.stubs.Screen
import dev.tormelio.stubs.TormelioServerStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HostsTest {
    private val server = TormelioServerStub("secret").apply { start() }
    private val screen = Screen.launch()
    private val viewModel = ViewModelProvider(screen.activity as MainActivity)[TormelioViewModel::class.java]

    @After fun stop() {
        screen.close()
        server.shutdown()
    }

    private fun stage() = viewModel.state.value.stage

    private fun addByLink(link: String) {
        screen.type("Pairing link", link)
        screen.tap("Add by link")
    }

    @Test fun addByPairingLinkTrustsPairsAndConnects() {
        // A link with no port fails locally, and the parser's message is shown after "Invalid
        // pairing link:".
        addByLink("tormelio://127.0.0.1#pair=x")
        assertTrue(screen.has("Invalid pairing link: host must be an IPv4/DNS name or bracketed IPv6 address"))
        // Swaps in a well-formed but different pin: 43 A's plus "=" decode to 32 bytes, so the
        // link parses but the certificate does not match.
        addByLink(server.pairingLink().replace(server.pin, "sha256/" + "A".repeat(43) + "="))
        assertTrue(screen.waitFor("QR fingerprint does not match the server certificate"))

        addByLink(server.pairingLink())
        assertTrue(screen.waitFor("Trust this host?"))
        // The trust prompt shows the key the server actually presents.
        assertTrue(screen.has("Key: ${server.pin}"))
        screen.tap("Trust")
        assertTrue(viewModel.state.value.toString(), screen.waitUntil { stage() == ConnectionStage.CONNECTED })
        // Pairing through the link signs in without a password, and the stub's snapshot holds one
        // workspace, w1.
        assertEquals(listOf("w1"), viewModel.state.value.snapshot!!.workspaces.map { it.id })
        assertTrue(screen.has("Spaces"))
    }

    @Test fun addByAddressRejectOrTrustThenSignIn() {
        screen.type("Host", "127.0.0.1")
        screen.type("Port", "x")
        screen.tap("Add by address")
        // A non-numeric port is refused before any connection.
        assertTrue(screen.has("Invalid host: port must be a number"))
        screen.type("Port", server.server.port.toString())
        screen.type("Label", "desk")
        screen.tap("Add by address")
        assertTrue(screen.waitFor("Trust this host?"))
        screen.tap("Reject")
        // Rejecting trust returns to IDLE and saves nothing.
        assertEquals(ConnectionStage.IDLE, stage())
        assertTrue(viewModel.state.value.hosts.isEmpty())

        screen.tap("Add by address")
        assertTrue(screen.waitFor("Trust this host?"))
        screen.tap("Trust")
        // An address-added host has no pairing code, so accepting trust leads to the sign-in
        // prompt.
        assertTrue(screen.has("Sign in to desk"))
        screen.tap("Sign in")
        // An empty password gets the local message, a wrong one the server's, and only "secret"
        // connects.
        assertTrue(screen.has("Enter the server password"))
        screen.type("Password", "nope")
        screen.tap("Sign in")
        assertTrue(screen.waitFor("Wrong password"))
        screen.type("Password", "secret")
        screen.tap("Sign in")
        assertTrue(screen.waitUntil { stage() == ConnectionStage.CONNECTED })
        assertTrue(viewModel.state.value.activeHost!!.authenticated)
    }

    @Test fun hostsListSwitchesSignsOutRemovesAndRevokes() {
        addByLink(server.pairingLink())
        assertTrue(screen.waitFor("Trust"))
        screen.tap("Trust")
        assertTrue(screen.waitUntil { stage() == ConnectionStage.CONNECTED })
        screen.tap("Settings")
        screen.tap("Add host")
        addByLink(server.pairingLink())
        assertTrue(screen.waitFor("Trust"))
        screen.tap("Trust")
        // Adding a second host makes it the active one, as checked just below.
        assertTrue(screen.waitUntil { stage() == ConnectionStage.CONNECTED && viewModel.state.value.hosts.size == 2 })
        val (first, second) = viewModel.state.value.hosts.map { it.id }
        assertEquals(second, viewModel.state.value.activeHostId)

        screen.tap("Settings")
        // The only Use button belongs to the host that is not active, so tapping it switches back
        // to the first host.
        screen.tap("Use")
        assertTrue(screen.waitUntil { viewModel.state.value.activeHostId == first && stage() == ConnectionStage.CONNECTED })
        screen.tap("Disconnect")
        // Disconnect drops to IDLE but keeps the host saved.
        assertEquals(ConnectionStage.IDLE, stage())

        // Reads the second host's record before removal so its token can be tried afterwards.
        val saved = HostStore(screen.activity).load().first { it.id == second }
        screen.tap("Revoke and remove")
        assertTrue(screen.waitUntil { viewModel.state.value.hosts.map { it.id } == listOf(first) })
        try {
            // The server now refuses the revoked token with 401, so revoking reached it and did
            // not just delete the local record.
            runBlocking { PinnedHostConnector().api(saved.profile).snapshot(saved.token!!) }
            fail("the revoked token still works")
        } catch (e: ApiException) {
            assertEquals(401, e.status)
        }
        screen.tap("Sign out")
        // No label was typed for this host, so the prompt uses its address.
        assertTrue(screen.has("Sign in to 127.0.0.1"))
        screen.tap("Not now")
        screen.tap("Remove")
        assertTrue(viewModel.state.value.hosts.isEmpty())
        // With no hosts left, the app goes back to the add-host screen.
        assertTrue(screen.has("Add by link"))
    }

    @Test fun theActiveHostIsConnectedAgainAtStart() {
        addByLink(server.pairingLink())
        assertTrue(screen.waitFor("Trust"))
        screen.tap("Trust")
        assertTrue(screen.waitUntil { stage() == ConnectionStage.CONNECTED })
        screen.close()
        // A new activity reconnects the stored active host without any taps.
        val again = Screen.launch()
        val restarted = ViewModelProvider(again.activity as MainActivity)[TormelioViewModel::class.java]
        assertTrue(again.waitFor("Live: connected"))
        assertEquals(listOf("w1"), restarted.state.value.snapshot!!.workspaces.map { it.id })
        again.close()
    }
}
