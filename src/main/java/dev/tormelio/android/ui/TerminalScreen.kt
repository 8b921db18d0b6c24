/*
 * Shows one attached pane as scrolling monospace text, and sends typed keys, uploaded file paths
 * and dictated text back through the view model. Chunks from the view model's shared output
 * channel are kept only when their generation and pane match the current attachment. They are then
 * appended to a TerminalText buffer, and each append bumps version, which re-renders the text and
 * scrolls to the bottom. The viewport's cell count comes from the pinch-adjustable font size and
 * is passed to resizeTerminal before openPane attaches the pane. Leaving the screen calls
 * leaveTerminal.
 */
package dev.tormelio.android.ui

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import dev.tormelio.android.data.api.UploadPart
import dev.tormelio.android.data.ws.MAX_DIMENSION
import dev.tormelio.android.data.ws.SendResult
import dev.tormelio.android.terminal.TERMINAL_FONT_SP
import dev.tormelio.android.terminal.detectTerminalPinchFontSize

/**
 * Plain rendering of a terminal's output: carriage return, line feed and backspace move the
 * cursor, escape sequences (CSI, OSC and two-character ones) are dropped.
 */
internal class TerminalText(private val maxLines: Int = 2_000) {
    /**
     * Always holds at least one builder, and the cursor only ever sits in the last one, so nothing
     * here can move up and rewrite an earlier line.
     */
    private val lines = mutableListOf(StringBuilder())
    /**
     * The cursor's position within the last line; it can run past nothing, since writes at the end
     * append.
     */
    private var column = 0
    /**
     * Kept between append calls, so an escape sequence split across two chunks is still skipped.
     */
    private var escape = Escape.NONE

    private enum class Escape { NONE, START, CSI, OSC }

    fun append(bytes: ByteArray) {
        // Each chunk is decoded on its own as UTF-8 before its characters go through the state
        // machine.
        for (c in String(bytes, Charsets.UTF_8)) {
            when (escape) {
                // After ESC, '[' starts a CSI and ']' an OSC; any other character ends the
                // sequence and is dropped with it, so a two-character sequence such as ESC c
                // leaves no trace.
                Escape.START -> { escape = when (c) { '[' -> Escape.CSI; ']' -> Escape.OSC; else -> Escape.NONE }; continue }
                // A CSI ends at its final byte in '@'..'~'; for ESC [ 3 1 m, all five characters
                // are dropped because 'm' is in that range.
                Escape.CSI -> { if (c in '@'..'~') escape = Escape.NONE; continue }
                // An OSC runs until BEL or ESC, and the terminating character is consumed too.
                Escape.OSC -> { if (c == '\u0007' || c == '\u001b') escape = Escape.NONE; continue }
                Escape.NONE -> Unit
            }
            val line = lines.last()
            when (c) {
                '\u001b' -> escape = Escape.START
                '\r' -> column = 0
                '\n' -> {
                    lines += StringBuilder()
                    column = 0
                    // Only one line is removed per line feed, which is enough to hold the buffer
                    // at maxLines; with the default 2000, the 2001st line pushes out the first.
                    if (lines.size > maxLines) lines.removeAt(0)
                }
                '\b' -> column = (column - 1).coerceAtLeast(0)
                else -> if (c >= ' ') {
                    // Writing inside the line overwrites and writing at its end appends; "abc"
                    // then '\r' then 'X' leaves "Xbc".
                    if (column < line.length) line.setCharAt(column, c) else line.append(c)
                    column++
                }
            }
        }
    }

    /**
     * Builds the whole text on each call, so the screen calls it only when version changes.
     */
    override fun toString(): String = lines.joinToString("\n")
}

@Composable
internal fun TerminalScreen(viewModel: TormelioViewModel, pane: SelectedPane) {
    val context = LocalContext.current
    val terminal by viewModel.terminalState.collectAsState()
    val voice by viewModel.voiceState.collectAsState()
    val state by viewModel.state.collectAsState()
    // Keyed on pane, so a new pane starts from an empty buffer. The collector below also replaces
    // it on each new attachment.
    var output by remember(pane) { mutableStateOf(TerminalText()) }
    // The only signal that the buffer changed, since TerminalText is mutated in place and Compose
    // cannot observe that.
    var version by remember { mutableIntStateOf(0) }
    var fontSp by remember { mutableFloatStateOf(TERMINAL_FONT_SP) }
    var input by remember { mutableStateOf("") }
    val scroll = rememberScrollState()
    // Restarts with the pane. Chunks that don't belong to this pane are still taken off the
    // channel here and discarded.
    LaunchedEffect(pane) {
        viewModel.refreshCapabilities()
        // Generations start at 1 because openPane pre-increments, so the first matching chunk
        // always swaps in a fresh buffer.
        var shownGeneration = 0L
        for (chunk in viewModel.terminalOutputChannel) {
            // Output of an older attachment or another pane never reaches this one.
            if (chunk.generation == viewModel.terminalState.value.generation && chunk.paneId == pane.paneId) {
                // Each attachment sends the pane's whole contents: its text starts afresh.
                if (chunk.generation != shownGeneration) output = TerminalText().also { shownGeneration = chunk.generation }
                output.append(chunk.bytes)
                version++
            }
        }
    }
    // Runs after each appended chunk and pins the view to the newest output.
    LaunchedEffect(version) { scroll.scrollTo(scroll.maxValue) }
    // Fires when the pane changes as well as when the screen leaves composition, so the old
    // attachment is detached either way.
    DisposableEffect(pane) { onDispose { viewModel.leaveTerminal() } }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        val parts = uris.mapNotNull { uri -> readUpload(context, uri) }
        if (parts.isNotEmpty()) viewModel.uploadFiles(parts)
    }
    val askMicrophone = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) viewModel.startVoice()
    }
    Column(Modifier.fillMaxSize().padding(8.dp)) {
        // Reads, for example, "Pane p1 · active · 80x24", with the state's detail appended when
        // there is one.
        Text("Pane ${pane.paneId} · ${terminal.stage.name.lowercase()} · ${terminal.cols}x${terminal.rows}" + terminal.detail?.let { " · $it" }.orEmpty())
        if (terminal.stage == TerminalStage.BUSY) {
            // Reopens the same pane with takeover set, to claim it from the other device.
            Button(onClick = { viewModel.openPane(pane.hostId, pane.paneId, takeover = true) }) { Text("Take over") }
        }
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth().detectTerminalPinchFontSize({ fontSp }) { fontSp = it }) {
            val density = LocalDensity.current
            // Cells are estimated at 0.6 by 1.2 of the font size. At 14 sp with one sp equal to 2
            // px, a cell is 16.8 px wide, so 1080 px gives 64 columns.
            val cellWidth = with(density) { (fontSp * 0.6f).sp.toPx() }
            val cellHeight = with(density) { (fontSp * 1.2f).sp.toPx() }
            val cols = (constraints.maxWidth / cellWidth).toInt().coerceIn(1, MAX_DIMENSION)
            val rows = (constraints.maxHeight / cellHeight).toInt().coerceIn(1, MAX_DIMENSION)
            // Reruns whenever pinching or layout changes the cell count; resizeTerminal itself
            // ignores a size it already has.
            LaunchedEffect(cols, rows) { viewModel.resizeTerminal(cols, rows) }
            // After the first resize, so the pane is attached with the viewport's size.
            LaunchedEffect(pane) { viewModel.openPane(pane.hostId, pane.paneId) }
            Text(
                remember(version) { output.toString() },
                Modifier.fillMaxSize().verticalScroll(scroll),
                fontFamily = FontFamily.Monospace,
                fontSize = fontSp.sp,
            )
        }
        Row {
            OutlinedTextField(input, { input = it }, Modifier.weight(1f), label = { Text("Input") }, singleLine = true)
            // The field is cleared only when the bytes were queued, so text that could not be sent
            // stays for another try.
            TextButton(onClick = { if (viewModel.sendInput(input.toByteArray()) == SendResult.QUEUED) input = "" }) { Text("Send") }
            // Sends a lone carriage return, since the single-line field cannot carry one.
            TextButton(onClick = { viewModel.sendInput(byteArrayOf('\r'.code.toByte())) }) { Text("Enter") }
        }
        Row {
            TextButton(onClick = { pick.launch("*/*") }) { Text("Upload files") }
            // Dictation is offered only when the host reports voiceInput, which the
            // refreshCapabilities call in the output loop fetches.
            if (state.capabilitiesByHost[pane.hostId]?.voiceInput == true) {
                when (voice.stage) {
                    VoiceStage.RECORDING -> TextButton(onClick = viewModel::finishVoice) { Text("Stop and send") }
                    VoiceStage.TRANSCRIBING -> Text("Transcribing…", Modifier.padding(12.dp))
                    else -> TextButton(onClick = {
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                            viewModel.startVoice()
                        } else {
                            askMicrophone.launch(Manifest.permission.RECORD_AUDIO)
                        }
                    }) { Text("Dictate") }
                }
            }
        }
        voice.detail?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        terminal.uploadedFiles.forEach { file ->
            Row {
                Text("${file.name} (${file.size} bytes)", Modifier.weight(1f).padding(top = 12.dp))
                // Types the file's path on the host into the pane, without pressing Enter.
                TextButton(onClick = { viewModel.sendInput(file.path.toByteArray()) }) { Text("Type path") }
            }
        }
    }
}

/** Reads a picked file through the ContentResolver, with its display name and MIME type. */
private fun readUpload(context: android.content.Context, uri: Uri): UploadPart? {
    val resolver = context.contentResolver
    // Returns null when the stream cannot be opened or reading throws. The whole file is read into
    // memory.
    val bytes = runCatching { resolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull() ?: return null
    val name = runCatching {
        // Uses the provider's display name from the first row, then the URI's last path segment,
        // then "upload".
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { if (it.moveToFirst()) it.getString(0) else null }
    }.getOrNull() ?: uri.lastPathSegment ?: "upload"
    // An unknown type is sent as application/octet-stream.
    return UploadPart(name, resolver.getType(uri) ?: "application/octet-stream", bytes)
}
