/*
 * One scheduled step: a type, optional text, keys defaulting to empty.
 */
package dev.tormelio.android.data.model

data class ScheduleStep(
    val type: String,
    val text: String? = null,
    val keys: List<String> = emptyList(),
)
