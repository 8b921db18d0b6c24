/*
 * Screen state holding per-host limits, a refreshing flag and an optional last-refresh time; the
 * defaults mean empty and idle.
 */
package dev.tormelio.android.data.model

data class LimitsUiState(
    val hosts: List<HostLimits> = emptyList(),
    val refreshing: Boolean = false,
    val lastRefreshAtMillis: Long? = null
)
