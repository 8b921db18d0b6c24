/*
 * One host's limit automation rules, with optional error text and a loading flag.
 */
package dev.tormelio.android.data.model

data class HostAutomations(
    val hostId: String,
    val label: String,
    val rules: List<LimitAutomationRule> = emptyList(),
    val error: String? = null,
    val loading: Boolean = false,
)
