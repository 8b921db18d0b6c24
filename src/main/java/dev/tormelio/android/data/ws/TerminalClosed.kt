package dev.tormelio.android.data.ws

/** Per-pane closed signal. */
data class TerminalClosed(val paneId: String, val reason: String)
