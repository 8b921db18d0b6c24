/*
 * Describes one scheduled action: target pane, run time, steps, status, attempts.
 */
package dev.tormelio.android.data.model

/**
 * Error and timestamp fields default to null.
 */
data class ScheduledAction(
    val id: String,
    val paneId: String,
    val executeAt: String,
    val steps: List<ScheduleStep>,
    val status: String,
    val attempts: Int,
    val lastError: String? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val executedAt: String? = null,
)
