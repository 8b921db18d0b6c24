/*
 * Records one agent's move from a previous known status to a new one.
 */
package dev.tormelio.android.data.notifications

import dev.tormelio.android.data.model.AgentStatus

data class AgentStatusTransition(
    val key: String,
    val server: String,
    val agent: String,
    val previous: AgentStatus,
    val status: AgentStatus,
)
