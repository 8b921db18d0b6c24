// Stand-in for the phone: runs the real MainActivity under Robolectric, prints the screen's text
// after each step and takes typed commands from standard input (a script can be piped in). It
// answers what the system would show: the file picker, the microphone and permission requests,
// and prints started activities and posted notifications. Nothing else: the app's own classes do
// the rest. Start: `bash stubs/run.sh phone` (a server stand-in runs beside it).
package dev.tormelio.stubs

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import dev.tormelio.android.MainActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration

/** Drives the app's Compose windows through their semantics, as a finger and keyboard would. */
class Screen(private val controller: ActivityController<MainActivity>) {
    val activity: Activity = controller.get()
    private val application: Application = activity.application
    private var pendingPick: Intent? = null
    private var notificationsShown = 0
    private var permissionShown: Any? = null

    fun idle(millis: Long = 200) {
        repeat((millis / 20).toInt().coerceAtLeast(1)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    fun nodes(): List<SemanticsNode> =
        roots.filter { it.view.isAttachedToWindow }.flatMap { it.semanticsOwner.rootSemanticsNode.all() }

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() })

    fun texts(): List<String> = nodes().flatMap { it.texts() }

    private fun byText(text: String, action: Boolean = true): SemanticsNode {
        val matches = { node: SemanticsNode -> text in node.texts() && (!action || node.config.contains(SemanticsActions.OnClick)) }
        reveal { nodes().any(matches) }
        return nodes().lastOrNull(matches) ?: error("no control '$text' on the screen: ${texts()}")
    }

    /** Scrolls the screen's scrollable lists, as a finger would, until [found] or their end. */
    fun reveal(found: () -> Boolean): Boolean {
        if (found()) return true
        val scrollables = nodes().filter { it.config.contains(SemanticsActions.ScrollBy) }
        for (node in scrollables) {
            node.config[SemanticsActions.ScrollBy].action!!.invoke(0f, -100_000f)
            repeat(40) {
                idle(40)
                if (found()) return true
                if (node.config[SemanticsActions.ScrollBy].action!!.invoke(0f, 300f) == false) return@repeat
            }
        }
        return found()
    }

    fun reveal(text: String): Boolean = reveal { has(text) }

    fun has(text: String) = texts().any { text in it }

    fun tap(text: String) {
        byText(text).config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    fun type(label: String, value: String) {
        val isField = { node: SemanticsNode -> label in node.texts() && node.config.contains(SemanticsActions.SetText) }
        reveal { nodes().any(isField) }
        val field = nodes().lastOrNull(isField)
            ?: error("no field '$label' on the screen: ${texts()}")
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    /** Lets the app's background work finish until [text] shows, for up to [millis]. */
    fun waitFor(text: String, millis: Long = 10_000): Boolean = waitUntil(millis) { has(text) }

    fun waitUntil(millis: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            idle(40)
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    fun pause(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            idle(40)
            Thread.sleep(20)
        }
    }

    fun back() {
        (activity as MainActivity).onBackPressedDispatcher.onBackPressed()
        idle()
    }

    /** Ends the activity as leaving the app would, which also clears its view model. */
    fun close() {
        if (activity.isDestroyed) return
        controller.pause().stop().destroy()
        idle()
    }

    /** Answers the open file picker with these files. */
    fun pick(vararg files: File) {
        val request = pendingPick ?: error("no file picker is open")
        val uris = files.map { Uri.fromFile(it) }
        val result = Intent().apply {
            data = uris.first()
            clipData = ClipData.newRawUri("files", uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        }
        pendingPick = null
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result)
        idle()
    }

    /** Answers the last runtime permission request. */
    fun permission(grant: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission ?: error("no permission was asked")
        permissionShown = request
        if (grant) shadowOf(application).grantPermissions(*request.requestedPermissions)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // As the system's dialog does: the activity may ask again once this answer is in.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
        idle()
    }

    /** What the system did since the last call: activities started, notifications posted. */
    fun systemEvents(): List<String> {
        val events = mutableListOf<String>()
        while (true) {
            val started = shadowOf(activity).nextStartedActivityForResult ?: break
            if (started.intent.action == Intent.ACTION_GET_CONTENT || started.intent.action == Intent.ACTION_OPEN_DOCUMENT) {
                pendingPick = started.intent
                events += "file picker open (answer: pick FILE)"
            }
        }
        while (true) {
            val started = shadowOf(application).nextStartedActivity ?: break
            when (started.action) {
                Intent.ACTION_GET_CONTENT, Intent.ACTION_OPEN_DOCUMENT -> Unit
                "android.content.pm.action.REQUEST_PERMISSIONS" -> Unit
                else -> events += "started activity: ${started.action} ${started.data ?: ""} ${started.type ?: ""}".trim()
            }
        }
        val asked = shadowOf(activity).lastRequestedPermission
        if (asked != null && asked !== permissionShown) {
            permissionShown = asked
            events += "permission asked: ${asked.requestedPermissions.joinToString()} (answer: grant | deny)"
        }
        val posted = shadowOf(application.getSystemService(NotificationManager::class.java)).allNotifications
        posted.drop(notificationsShown).forEach { notification ->
            val extras = notification.extras
            events += "notification: ${extras.getCharSequence("android.title")} / ${extras.getCharSequence("android.text")}"
        }
        notificationsShown = posted.size
        return events
    }

    companion object {
        /** Every Compose window (activity content, dialogs, popups) reports itself here. */
        val roots = mutableListOf<ViewRootForTest>()

        fun launch(): Screen {
            roots.clear()
            ViewRootForTest.onViewCreatedCallback = { roots += it }
            ShadowChoreographer.setPaused(true)
            // Each Robolectric test has a new Application, but androidx keeps the first one in this
            // static factory, which would hand view models the last test's application.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                .apply { isAccessible = true }.set(null, null)
            return Screen(Robolectric.buildActivity(MainActivity::class.java).setup()).apply { idle() }
        }
    }
}

/** The microphone: whatever is recorded holds the words last said with [say]. */
@Implements(MediaRecorder::class)
class MicrophoneShadow : ShadowMediaRecorder() {
    @Implementation
    override fun stop() {
        super.stop()
        // Unlike MediaRecorder, which encodes the captured audio into the output file, this shadow
        // writes plain text. It writes the speech header followed by the words last given to say,
        // and it writes nothing when no output path is set.
        outputPath?.let { File(it).writeText(SPEECH_HEADER + words) }
    }

    companion object {
        @Volatile var words: String = ""

        fun say(text: String) {
            words = text
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MicrophoneShadow::class])
class PhoneStandIn {
    @Test fun run() {
        val screen = Screen.launch()
        fun show() {
            screen.systemEvents().forEach { println("[system] $it") }
            println("--- screen ---")
            screen.texts().forEach { println("  $it") }
            println("--------------")
        }
        show()
        generateSequence(::readLine).forEach { line ->
            val command = line.trim().substringBefore(' ')
            val rest = line.trim().substringAfter(' ', "")
            runCatching {
                when (command) {
                    "" , "show" -> Unit
                    "tap" -> screen.tap(rest)
                    "type" -> screen.type(rest.substringBefore(": "), rest.substringAfter(": "))
                    "back" -> screen.back()
                    "wait" -> rest.toLongOrNull()?.let(screen::pause) ?: println(if (screen.waitFor(rest)) "seen: $rest" else "not seen: $rest")
                    "pick" -> screen.pick(*rest.split(' ').map(::File).toTypedArray())
                    "say" -> MicrophoneShadow.say(rest)
                    "grant" -> screen.permission(true)
                    "deny" -> screen.permission(false)
                    "quit" -> return
                    else -> println("commands: show | tap LABEL | type LABEL: TEXT | back | wait MS|TEXT | pick FILE.. | say WORDS | grant | deny | quit")
                }
            }.onFailure { println("! ${it.message}") }
            show()
        }
    }

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(PhoneStandIn::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
