/*
 * Result of the non-suspending socket sends, inputBytes and resize.
 */
package dev.tormelio.android.data.ws

enum class SendResult {
    QUEUED,
    CLOSED,
    REJECTED,
}
