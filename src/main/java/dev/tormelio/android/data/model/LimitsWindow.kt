/*
 * Describes one named limit window; its percentages and reset time may each be absent.
 */
package dev.tormelio.android.data.model

data class LimitsWindow(
    val name: String,
    val remainingPercent: Double?,
    val usedPercent: Double?,
    val resetsAt: String?
)
