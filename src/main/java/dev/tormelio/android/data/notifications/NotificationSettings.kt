/*
 * Holds a master switch plus one switch for each agent status.
 */
package dev.tormelio.android.data.notifications

import dev.tormelio.android.data.model.AgentStatus

data class NotificationSettings(
  val enabled: Boolean = true,
  val done: Boolean = true,
  val blocked: Boolean = true,
  val working: Boolean = false,
  val idle: Boolean = false,
) {
  /**
   * The master switch gates every status, and UNKNOWN is always refused. For example,
   * enabled=false with done=true still returns false.
   */
  fun allows(status: AgentStatus): Boolean = enabled && when (status) {
    AgentStatus.DONE -> done
    AgentStatus.BLOCKED -> blocked
    AgentStatus.WORKING -> working
    AgentStatus.IDLE -> idle
    AgentStatus.UNKNOWN -> false
  }
}
