/*
 * Schedule screen state: per-host lists, refreshing flag, nullable last-refresh millis.
 */
package dev.tormelio.android.data.model

data class SchedulesUiState(
    val hosts: List<HostSchedules> = emptyList(),
    val refreshing: Boolean = false,
    val lastRefreshAtMillis: Long? = null,
)
