package dev.tormelio.android.data.notifications

import dev.tormelio.android.data.model.AgentStatus

/** Status observation derived from one session snapshot. */
data class AgentStatusObservation(
    val key: String,
    val server: String,
    val agent: String,
    val status: AgentStatus,
)
