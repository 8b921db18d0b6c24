/*
 * Tests two units. One is the agent status tracker, which reports only real changes between known
 * statuses. The other is the update client, which fetches release metadata, downloads the APK with
 * progress, and checks it against its SHA-256.
 */
package dev.tormelio.android.data

import dev.tormelio.android.data.model.AgentStatus
import dev.tormelio.android.data.notifications.AgentStatusObservation
import dev.tormelio.android.data.notifications.AgentStatusTransitionTracker
import dev.tormelio.android.data.update.AppUpdateClient
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.security.MessageDigest

class TransitionsAndUpdateTest {
    @get:Rule val folder = TemporaryFolder()

    /**
     * Keys here join host "h" and agent "a" with a NUL, and that is the key forgetHost("h")
     * clears.
     */
    private fun seen(key: String, status: AgentStatus) = AgentStatusObservation(key, "srv", "agent", status)

    @Test fun onlyChangesBetweenKnownStatusesAreTransitions() {
        val tracker = AgentStatusTransitionTracker()
        // The first sighting only records WORKING, so it gives no transition.
        assertTrue(tracker.observe(listOf(seen("h\u0000a", AgentStatus.WORKING))).isEmpty())
        // Only the first observation of a key in a batch counts, and UNKNOWN leaves WORKING
        // stored, so the later DONE is not a transition.
        assertTrue(tracker.observe(listOf(seen("h\u0000a", AgentStatus.UNKNOWN), seen("h\u0000a", AgentStatus.DONE))).isEmpty())
        // DONE is now the first observation of the key, so WORKING to DONE is reported and the
        // duplicate IDLE is ignored.
        val changed = tracker.observe(listOf(seen("h\u0000a", AgentStatus.DONE), seen("h\u0000a", AgentStatus.IDLE)))
        assertEquals(listOf(AgentStatus.WORKING to AgentStatus.DONE), changed.map { it.previous to it.status })
        tracker.forgetHost("h")
        // After the host is forgotten, BLOCKED is a first sighting again.
        assertTrue(tracker.observe(listOf(seen("h\u0000a", AgentStatus.BLOCKED))).isEmpty())
    }

    @Test fun releaseCheckDownloadAndChecksum() = runBlocking {
        val apk = "apk bytes".toByteArray()
        // Lowercase hex digest of the test payload.
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        val server = MockWebServer()
        val client = AppUpdateClient(server.url("/").toString(), folder.newFolder("updates"))
        fun release(sha256: String) = """{"version":"0.2.0","version_code":3,"size_bytes":${apk.size},"sha256":"$sha256"}"""

        // The release gives the digest in uppercase, and latest() returns it lowercased.
        server.enqueue(MockResponse().setBody(release(sha.uppercase())))
        val latest = client.latest()!!
        assertEquals(listOf<Any>("0.2.0", 3, sha), listOf(latest.version, latest.versionCode, latest.sha256))
        server.enqueue(MockResponse().setBody(Buffer().write(apk)))
        val progress = mutableListOf<Long>()
        val file = client.download(latest) { done, _ -> progress += done }
        assertEquals("apk bytes", file.readText())
        // The last progress callback reports every byte downloaded.
        assertEquals(apk.size.toLong(), progress.last())

        server.enqueue(MockResponse().setBody(Buffer().write(apk)))
        try {
            // A digest of all-zero bytes never matches, so the download throws SecurityException.
            client.download(AppUpdateClient.parseRelease(release("00".repeat(32)))) { _, _ -> }
            fail("a checksum mismatch passed")
        } catch (e: SecurityException) {
            // After the mismatch the update folder is empty, so even the earlier good download is
            // gone.
            assertEquals(emptyList<String>(), file.parentFile!!.list()!!.toList())
        }
        server.enqueue(MockResponse().setResponseCode(404))
        // A 404 means no release, reported as null rather than an exception.
        assertEquals(null, client.latest())
        server.shutdown()
    }
}
