/*
 * Groups a host's id and label with its scheduled actions, error text and loading flag.
 */
package dev.tormelio.android.data.model

data class HostSchedules(
    val hostId: String,
    val label: String,
    val actions: List<ScheduledAction> = emptyList(),
    val error: String? = null,
    val loading: Boolean = false,
)
