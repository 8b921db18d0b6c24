/*
 * Robolectric tests of the terminal: opening an agent's pane and seeing typed input echoed, and
 * pinch zoom changing the font and viewport. They also cover taking over a pane another socket
 * holds, ignoring stale close events, uploading picked files and dictating through the microphone
 * shadow. Most tests open pane p1 from the Agents list and wait for the ACTIVE stage and a prompt.
 * otherDevice opens a second socket with the saved host token to act as another client.
 */
package dev.tormelio.android.ui

import android.Manifest
import android.os.SystemClock
import android.view.MotionEvent
import dev.tormelio.android.data.security.PinnedHostConnector
import dev.tormelio.android.data.store.HostStore
import dev.tormelio.android.data.ws.AttachResult
import dev.tormelio.android.data.ws.SendResult
import dev.tormelio.android.data.ws.TerminalClosed
import dev.tormelio.android.terminal.scaledTerminalFontSize
import dev.tormelio.stubs.MicrophoneShadow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MicrophoneShadow::class])
class TerminalTest {
    private val app = Connected()
    private val screen = app.screen
    private val viewModel = app.viewModel

    @After fun stop() = app.close()

    private fun terminal() = viewModel.terminalState.value

    private fun openClaude() {
        screen.tap("Agents")
        screen.tap("claude")
        // check throws, so a pane that never reached ACTIVE with a prompt fails the test before
        // any of its assertions run.
        check(screen.waitUntil { terminal().stage == TerminalStage.ACTIVE && screen.has("$ ") })
    }

    /** Another device's socket on the same host. */
    private fun otherDevice() = runBlocking {
        val saved = HostStore(screen.activity).load().single()
        PinnedHostConnector().openSocket(saved.profile, saved.token!!)
    }

    /**
     * Two-finger pinch centred at x 160, with the fingers at 160 minus and plus the spread.
     * pinch(40f, 80f) moves them from 120 and 200 to 80 and 240, doubling their distance.
     * pinch(40f, 41f) only grows the distance from 80 to 82, a 2.5 % change.
     */
    private fun pinch(from: Float, to: Float) {
        val view = screen.activity.window.decorView
        val start = SystemClock.uptimeMillis()
        fun event(action: Int, spread: Float, count: Int = 2): MotionEvent {
            val properties = Array(count) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
            val coords = Array(count) { MotionEvent.PointerCoords().apply { x = 160f + (if (it == 0) -spread else spread); y = 200f } }
            return MotionEvent.obtain(start, SystemClock.uptimeMillis(), action, count, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        }
        // The first finger lands alone, so this event carries a single pointer.
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, from, 1))
        // Pointer index 1, shifted into the action, marks the second finger as the one going down;
        // the same shift below marks it going up.
        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), from))
        screen.idle(40)
        view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, to))
        screen.idle(40)
        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), to))
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, to, 1))
        screen.idle()
    }

    @Test fun openTypeAndSeeTheEcho() {
        openClaude()
        assertTrue(terminal().cols != 80 && terminal().rows != 24)
        screen.type("Input", "echo hi")
        screen.tap("Send")
        screen.tap("Enter")
        assertTrue(screen.waitFor("$ echo hi\necho hi\n$ "))
        assertEquals(SendResult.REJECTED, viewModel.sendInput(ByteArray(0)))
        // Empty input and 256 KiB plus one byte (262,145 bytes) are both refused, so the upper
        // limit is at most 262,144 bytes.
        assertEquals(SendResult.REJECTED, viewModel.sendInput(ByteArray(256 * 1024 + 1)))
    }

    @Test fun pinchChangesTheFontAndTheViewportAboveTheThreshold() {
        openClaude()
        val cols = terminal().cols
        pinch(40f, 41f)
        // A 2.5 % change in spread stays below the threshold, so the column count is unchanged.
        assertEquals(cols, terminal().cols)
        pinch(40f, 80f)
        assertTrue(screen.waitUntil { terminal().cols < cols })
        // 14 times 3 is 42, which is capped at 32; 14 times 0.1 is 1.4, which is raised to 8.
        assertEquals(32f, scaledTerminalFontSize(14f, 3f))
        assertEquals(8f, scaledTerminalFontSize(14f, 0.1f))
    }

    @Test fun busyPaneIsTakenOverAndTakingItBackShowsBusy() = runBlocking {
        val other = otherDevice()
        // The other socket holds p1 first, so the app's own attach is answered as busy.
        val held = other.attach("p1", 80, 24) as AttachResult.Attached
        openClaudeExpectingBusy()
        screen.tap("Take over")
        assertTrue(screen.waitUntil { terminal().stage == TerminalStage.ACTIVE })
        // The holder that lost the pane gets a close with the reason taken. The timeout makes a
        // missing close fail the test instead of hanging it.
        assertEquals("taken", withTimeout(5_000) { held.terminal.closed.first() }.reason)

        val back = other.attach("p1", 80, 24, takeover = true) as AttachResult.Attached
        assertTrue(screen.waitUntil { terminal().stage == TerminalStage.BUSY && terminal().detail == "taken" })
        other.inputBytes("p1", "echo hi\r".toByteArray())
        withTimeout(5_000) { back.terminal.frames.first { "\n$ " in String(it.bytes) } }

        // Taking it back: the new attachment's output (the pane's whole contents) is shown once.
        screen.tap("Take over")
        assertTrue(screen.waitUntil { "$ echo hi\necho hi\n$ " in screen.texts() })
        other.close()
    }

    private fun openClaudeExpectingBusy() {
        screen.tap("Agents")
        screen.tap("claude")
        check(screen.waitFor("Take over"))
    }

    @Test fun leavingDetachesAndOldClosesAreIgnored() = runBlocking {
        openClaude()
        val generation = terminal().generation
        // A close tagged with the previous generation belongs to an earlier attachment and must
        // leave the stage ACTIVE.
        TerminalClosedCollector(generation - 1, viewModel, "p1").emit(TerminalClosed("p1", "taken"))
        assertEquals(TerminalStage.ACTIVE, terminal().stage)
        // The same close for the current generation moves the stage to BUSY, here with the reason
        // written in upper case.
        TerminalClosedCollector(generation, viewModel, "p1").emit(TerminalClosed("p1", "TAKEN"))
        assertEquals(TerminalStage.BUSY, terminal().stage)
        screen.idle()

        screen.tap("Take over")
        assertTrue(screen.waitUntil { terminal().stage == TerminalStage.ACTIVE })
        screen.back()
        assertTrue(screen.waitUntil { terminal().stage == TerminalStage.CLOSED })
        assertEquals("detached", terminal().detail)
        val other = otherDevice()
        // A plain attach from the other device succeeding shows that leaving released the pane on
        // the server.
        assertTrue(other.attach("p1", 80, 24) is AttachResult.Attached)
        other.close()
    }

    @Test fun uploadPickedFilesAndTypeTheirPath() {
        openClaude()
        val file = File.createTempFile("notes", ".txt").apply { writeText("abc") }
        screen.tap("Upload files")
        // systemEvents must run before pick, because it is what records the open picker request
        // that pick answers.
        assertTrue(screen.systemEvents().contains("file picker open (answer: pick FILE)"))
        screen.pick(file)
        // abc is 3 bytes, so the uploaded file is listed as 3 bytes.
        assertTrue(screen.waitFor("${file.name} (3 bytes)"))
        assertEquals("abc", File(app.server.uploads, file.name).readText())
        screen.tap("Type path")
        assertTrue(screen.waitFor(File(app.server.uploads, file.name).absolutePath))
    }

    @Test fun dictationIsTranscribedOnTheHostAndTyped() {
        openClaude()
        assertTrue(screen.waitFor("Dictate"))
        screen.tap("Dictate")
        assertTrue(screen.systemEvents().any { it.startsWith("permission asked: ${Manifest.permission.RECORD_AUDIO}") })
        screen.permission(true)
        assertEquals(VoiceStage.RECORDING, viewModel.voiceState.value.stage)
        // The microphone shadow writes these words into the recording when it stops, and the
        // host's transcription returns them.
        MicrophoneShadow.say("git status")
        screen.tap("Stop and send")
        assertTrue(screen.waitFor("$ git status"))
        assertEquals(VoiceStage.IDLE, viewModel.voiceState.value.stage)
    }
}
