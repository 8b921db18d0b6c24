/*
 * Drives the repository against a local HTTPS server through trust, pairing, login and the host
 * store. The repository's id supplier always returns "h1", so the saved host id is known.
 * Responses are enqueued in the order the repository sends requests. Each check reads the single
 * state flow the repository exposes.
 */
package dev.tormelio.android.data

import dev.tormelio.android.data.repo.ConnectionStage
import dev.tormelio.android.data.repo.TormelioRepository
import dev.tormelio.android.data.security.PinnedHostConnector
import dev.tormelio.android.data.security.SpkiPin
import dev.tormelio.android.data.store.HostStore
import dev.tormelio.android.data.store.SavedHost
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    private val tls = TestTls()
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The id lambda makes every newly saved host "h1".
     */
    private val repository = TormelioRepository(HostStore(context), PinnedHostConnector()) { "h1" }

    @After fun tearDown() = tls.server.shutdown()

    @Test fun trustPairAndLoadTheSnapshot() = runBlocking {
        // A blank label falls back to the host address. A null fingerprint makes the repository
        // observe the server's pin and ask for trust.
        repository.inspectHost(" ", tls.profile(fingerprint = null, pairingCode = "code"))
        assertEquals(ConnectionStage.AWAITING_TRUST, repository.state.value.stage)
        assertEquals(tls.pin, repository.state.value.pendingTrust!!.profile.fingerprint)
        assertEquals("127.0.0.1", repository.state.value.pendingTrust!!.label)

        // Accepting trust saves the host with the observed pin and hands back the pairing code.
        // The stored profile keeps no pairing code.
        assertEquals("code", repository.acceptTrust())
        val saved = HostStore(context).load().single()
        assertEquals(listOf("h1", tls.pin, null), listOf(saved.id, saved.profile.fingerprint, saved.profile.pairingCode))

        // The first response answers the pairing request and the second answers the snapshot
        // request made with the new token.
        tls.server.enqueue(MockResponse().setBody("""{"token":"tok"}"""))
        tls.server.enqueue(MockResponse().setBody("""{"type":"session_snapshot","snapshot":{"workspaces":[{"id":"w1"}]}}"""))
        repository.pair("code")
        // Pairing sends the code in a field named "token", together with the label.
        assertEquals("""{"token":"code","label":"127.0.0.1"}""", tls.server.takeRequest().body.readUtf8())
        assertEquals("Bearer tok", tls.server.takeRequest().getHeader("Authorization"))
        val state = repository.state.value
        assertEquals(ConnectionStage.CONNECTED, state.stage)
        assertEquals("w1", state.snapshotsByHost.getValue("h1").workspaces.single().id)
        assertEquals(true, state.activeHost!!.authenticated)
    }

    @Test fun mismatchedLinkPinAndBadPasswordsAreReported() = runBlocking {
        val other = SpkiPin.fromCertificate(HeldCertificate.Builder().build().certificate)
        // A link pin that differs from the certificate's key ends in ERROR before any trust
        // prompt.
        repository.inspectHost("x", tls.profile(fingerprint = other))
        assertEquals(ConnectionStage.ERROR, repository.state.value.stage)
        assertEquals("QR fingerprint does not match the server certificate", repository.state.value.error)

        repository.inspectHost("x", tls.profile(fingerprint = null))
        // With no pairing code, accepting trust returns null and the flow moves to password login.
        assertNull(repository.acceptTrust())
        assertEquals(ConnectionStage.NEEDS_LOGIN, repository.state.value.stage)
        // An empty password is refused with a message and no request, so nothing is enqueued for
        // it.
        repository.login("")
        assertEquals("Enter the server password", repository.state.value.error)
        // A 401 keeps the login stage and shows the server's own error text.
        tls.server.enqueue(MockResponse().setResponseCode(401).setBody("""{"error":"Wrong password","code":"unauthorized"}"""))
        repository.login("nope")
        assertEquals(ConnectionStage.NEEDS_LOGIN, repository.state.value.stage)
        assertEquals("Wrong password", repository.state.value.error)
    }

    @Test fun removingTheActiveHostActivatesAnother() {
        val store = HostStore(context)
        val profile = tls.profile()
        // Saving id "a" again replaces the first record instead of adding a second one.
        store.save(SavedHost("a", "A", profile))
        store.save(SavedHost("b", "B", profile))
        store.save(SavedHost("a", "A2", profile, token = "t"))
        store.setActiveHost("a")
        // Removing the active host makes the remaining host active, and removing the last host
        // leaves no active id.
        store.remove("a")
        assertEquals(listOf("B"), store.load().map { it.label })
        assertEquals("b", store.activeHostId())
        store.remove("b")
        assertNull(store.activeHostId())
    }
}
