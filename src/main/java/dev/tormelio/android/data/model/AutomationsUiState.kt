/*
 * Holds each host's automation rules and whether a refresh is running.
 */
package dev.tormelio.android.data.model

data class AutomationsUiState(
    val hosts: List<HostAutomations> = emptyList(),
    val refreshing: Boolean = false,
)
