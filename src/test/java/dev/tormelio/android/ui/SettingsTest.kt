package dev.tormelio.android.ui

import android.content.Intent
import dev.tormelio.android.data.notifications.NotificationPreferences
import dev.tormelio.android.data.update.UpdateStage
import dev.tormelio.stubs.ReleaseServerStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = Connected()
    private val screen = app.screen
    private val apk = File.createTempFile("release", ".apk").apply { writeText("new app build") }
    /**
     * Its port comes from the tormelio.update.url property, so the app's update URL reaches this
     * server. Version code 3 makes the served version 0.3.0.
     */
    private val releases = ReleaseServerStub(apk, versionCode = 3).apply { start(URI(System.getProperty("tormelio.update.url")).port) }

    @After fun stop() {
        app.close()
        releases.server.shutdown()
    }

    /**
     * systemEvents returns only what happened since its previous call, so an empty result here
     * means that no new notification was posted.
     */
    private fun notifications() = screen.systemEvents().filter { it.startsWith("notification:") }

    @Test fun statusChangesNotifyAsTheSettingsAllow() {
        app.server.setAgentStatus("p1", "done")
        assertTrue(screen.waitUntil { notifications() == listOf("notification: desk · claude / Status: done") })
        app.server.setAgentStatus("p1", "working")
        assertTrue(screen.waitFor("claude · working"))
        assertEquals(emptyList<String>(), notifications())

        screen.tap("Settings")
        screen.tap("When working")
        app.server.setAgentStatus("p1", "done")
        // Drains the done notification, so that the next check sees only the working one.
        assertTrue(screen.waitUntil { notifications().isNotEmpty() })
        app.server.setAgentStatus("p1", "working")
        assertTrue(screen.waitUntil { notifications() == listOf("notification: desk · claude / Status: working") })

        screen.tap("Agent status notifications")
        assertFalse(NotificationPreferences(screen.activity).settings.value.enabled)
        app.server.setAgentStatus("p1", "done")
        // Waiting until the snapshot shows done means the event was handled. The empty list below
        // therefore shows the notification was suppressed, not still on its way.
        assertTrue(screen.waitUntil { app.viewModel.state.value.snapshot!!.agents.first().status.label == "done" })
        assertEquals(emptyList<String>(), notifications())
    }

    @Test fun updateIsCheckedDownloadedAndInstalled() {
        screen.tap("Settings")
        assertTrue(screen.reveal("Version 0.1.0-m7"))
        screen.tap("Check for updates")
        assertTrue(screen.waitFor("Version 0.3.0 available (13 bytes)"))
        screen.tap("Download")
        assertTrue(screen.waitUntil { app.viewModel.updateManager.state.value.stage == UpdateStage.READY })
        screen.tap("Install")
        // Package installs are not yet allowed, so the first tap only opens the unknown-sources
        // settings for the app's own package.
        assertEquals(listOf("started activity: android.settings.MANAGE_UNKNOWN_APP_SOURCES package:dev.tormelio.android"), screen.systemEvents())
        shadowOf(screen.activity.packageManager).setCanRequestPackageInstalls(true)
        screen.tap("Install")
        val installer = shadowOf(screen.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The installer receives a content URI whose bytes are exactly the 13 bytes the server
        // served.
        assertEquals("new app build", screen.activity.contentResolver.openInputStream(installer.data!!)!!.reader().readText())
    }

    @Test fun checksumMismatchFailsAndADismissedVersionIsNotOfferedAgain() {
        screen.tap("Settings")
        screen.tap("Check for updates")
        assertTrue(screen.waitFor("Download"))
        // The new text has the same 13-byte length, so the size still matches the metadata fetched
        // at check time and only the SHA-256 differs.
        apk.writeText("tampered !!!!")
        screen.tap("Download")
        assertTrue(screen.waitFor("Downloaded APK checksum does not match release metadata"))
        // The rejected download must not stay behind in the updates cache folder.
        assertEquals(emptyList<String>(), File(screen.activity.cacheDir, "tormelio-updates").list()!!.toList())
        screen.tap("Dismiss")
        screen.tap("Check for updates")
        assertTrue(screen.waitUntil { app.viewModel.updateManager.state.value.stage == UpdateStage.IDLE && screen.has("Check for updates") })
        assertFalse(screen.has("Download"))
    }
}
