/*
 * Pairs a pane id and sequence number with raw terminal bytes.
 */
package dev.tormelio.android.data.ws

data class TerminalFrame(val paneId: String, val sequence: Long, val bytes: ByteArray)
