package dev.tormelio.android.ui

// Terminal bytes, tagged with the connection generation they arrived on and
// the pane they belong to.
data class TerminalOutput(
    val generation: Long,
    val paneId: String,
    val bytes: ByteArray,
)
