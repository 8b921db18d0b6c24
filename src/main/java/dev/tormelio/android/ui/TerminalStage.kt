/*
 * Lists six terminal stages; their declaration order fixes each constant's ordinal.
 */
package dev.tormelio.android.ui

enum class TerminalStage {
    IDLE,
    CONNECTING,
    ACTIVE,
    BUSY,
    CLOSED,
    ERROR,
}
