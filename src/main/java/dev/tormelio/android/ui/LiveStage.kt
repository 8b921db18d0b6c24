/*
 * Stages of the live event stream, from idle through connected to disconnected.
 */
package dev.tormelio.android.ui

enum class LiveStage {
    IDLE,
    CONNECTING,
    CONNECTED,
    DISCONNECTED,
}
