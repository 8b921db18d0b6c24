/*
 * Unit tests for parsing outside the network: pairing links and manual addresses into host
 * profiles, session snapshot JSON, and terminal bytes into display text. Bad links and hosts are
 * checked by their exact IllegalArgumentException messages, so those messages are part of what
 * callers rely on.
 */
package dev.tormelio.android.data

import dev.tormelio.android.data.model.AgentStatus
import dev.tormelio.android.data.model.HostProfile
import dev.tormelio.android.data.model.SessionSnapshot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class ParsingTest {
    /**
     * A well-formed pin: "sha256/" plus the Base64 of 32 bytes 0..31, which is the length a
     * SHA-256 SPKI digest has.
     */
    private val pin = "sha256/" + java.util.Base64.getEncoder().encodeToString(ByteArray(32) { it.toByte() })

    /**
     * Runs the block and passes only if it throws IllegalArgumentException with exactly this
     * message. Any other exception type escapes and fails the test.
     */
    private fun rejects(message: String, block: () -> Unit) {
        try {
            block()
            fail("expected: $message")
        } catch (e: IllegalArgumentException) {
            assertEquals(message, e.message)
        }
    }

    @Test fun pairingLinkGivesHostPortPinAndCode() {
        // The host is lowercased, and the fragment holds both the pin (fp) and the one-time
        // pairing code (pair).
        val profile = HostProfile.fromTormelioUri("tormelio://Example.COM:8443#fp=$pin&pair=one-time")
        assertEquals("example.com", profile.host)
        assertEquals(8443, profile.port)
        assertEquals(pin, profile.fingerprint)
        assertEquals("one-time", profile.pairingCode)
        assertEquals("https://example.com:8443", profile.baseUrl)
        assertEquals("https://[::1]:9000", HostProfile.fromTormelioUri("tormelio://[::1]:9000").baseUrl)
    }

    @Test fun malformedLinksAndHostsAreRejected() {
        rejects("scheme must be tormelio") { HostProfile.fromTormelioUri("https://host:1") }
        // A link with no port is rejected with the host message, not a separate port message.
        rejects("host must be an IPv4/DNS name or bracketed IPv6 address") { HostProfile.fromTormelioUri("tormelio://host") }
        rejects("query is not allowed") { HostProfile.fromTormelioUri("tormelio://host:1?x=1") }
        rejects("fingerprint must start with sha256/") { HostProfile.fromTormelioUri("tormelio://host:1#fp=md5/abc") }
        // "abc" has the right prefix but decodes to far fewer than 32 bytes, so the pin check
        // fails.
        rejects("fingerprint must be a SHA-256 SPKI pin") { HostProfile.fromTormelioUri("tormelio://host:1#fp=sha256/abc") }
        rejects("duplicate pairing token") { HostProfile.fromTormelioUri("tormelio://host:1#pair=a&pair=b") }
        rejects("port must be between 1 and 65535") { HostProfile.fromTormelioUri("tormelio://host:70000") }
        // The colon in "host:8080" makes manual() read the host as IPv6, which then fails.
        rejects("invalid IPv6 host") { HostProfile.manual("host:8080", 1) }
        rejects("invalid IPv4 host") { HostProfile.manual("10.0.0.300", 1) }
        rejects("port must be between 1 and 65535") { HostProfile.manual("host", 0) }
    }

    @Test fun snapshotParsesTopologyAndAgents() {
        val snapshot = SessionSnapshot.parse(
            """{"type":"session_snapshot","snapshot":{
              "workspaces":[{"workspace_id":"w1","label":"main"}],
              "tabs":[{"tab_id":"t1","workspace_id":"w1","name":"build","focused":true}],
              "panes":[{"pane_id":"p1","tab_id":"t1","agent":"claude","agent_status":"Working","foreground_command":"zsh"}],
              "agents":[{"id":"a1","display_name":"Claude","agent_status":"blocked","pane_id":"p1"}]}}""",
        )
        assertTrue(snapshot.isSessionSnapshot)
        assertEquals("main", snapshot.workspaces.single().name)
        assertEquals("w1", snapshot.tabs.single().workspaceId)
        assertEquals(AgentStatus.WORKING, snapshot.panes.single().agentStatus)
        val agent = snapshot.agents.single()
        assertEquals("a1", agent.id)
        assertEquals("Claude", agent.name)
        assertEquals(AgentStatus.BLOCKED, agent.status)

        // Text that is not JSON does not throw: it gives an empty snapshot that keeps the raw text
        // and has no wire type.
        val broken = SessionSnapshot.parse("not json")
        assertEquals("not json", broken.rawJson)
        assertTrue(broken.workspaces.isEmpty() && broken.agents.isEmpty())
        assertNull(broken.wireType)
    }

    @Test fun terminalOutputAppliesControlCharactersAndDropsEscapes() {
        val text = dev.tormelio.android.ui.TerminalText()
        // Trace: b is erased by \b and overwritten by c, giving "ac". \r\n starts a new line. The
        // CSI colour code, the OSC title ending in BEL, and ESC = are all dropped, giving "xyz".
        text.append("ab\bc\r\nx\u001b[31my\u001b]0;title\u0007z\u001b=".toByteArray())
        // Cursor state carries over between appends. q gives "xyzq", then \r returns to column 0
        // and Q overwrites x, giving "Qyzq".
        text.append("q\rQ".toByteArray())
        assertEquals("ac\nQyzq", text.toString())
    }
}
