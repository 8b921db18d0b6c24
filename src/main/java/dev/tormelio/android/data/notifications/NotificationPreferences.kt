/*
 * Stores the notification switches in private shared preferences and mirrors them in a StateFlow
 * for observers. The flow starts from the stored values when the class is built. Every change goes
 * through update, which writes all five booleans together and then publishes the new settings.
 */
package dev.tormelio.android.data.notifications

import android.content.Context
import android.content.SharedPreferences
import dev.tormelio.android.data.model.AgentStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class NotificationPreferences(context: Context) {
  private val preferences: SharedPreferences = context.applicationContext
    .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
  /**
   * read() runs here during construction, so preferences has to be declared above this line or it
   * would still be null.
   */
  private val _settings = MutableStateFlow(read())

  val settings: StateFlow<NotificationSettings> = _settings.asStateFlow()

  fun setEnabled(enabled: Boolean) = update { copy(enabled = enabled) }

  fun setStatusEnabled(
    status: AgentStatus,
    enabled: Boolean,
  ) = update {
    when (status) {
      AgentStatus.DONE -> copy(done = enabled)
      AgentStatus.BLOCKED -> copy(blocked = enabled)
      AgentStatus.WORKING -> copy(working = enabled)
      AgentStatus.IDLE -> copy(idle = enabled)
      // UNKNOWN has no switch of its own, so the settings come back unchanged and update returns
      // without writing.
      AgentStatus.UNKNOWN -> this
    }
  }

  private fun update(transform: NotificationSettings.() -> NotificationSettings) {
    val next = _settings.value.transform()
    // Equal data-class values skip both the disk write and the flow emission.
    if (next == _settings.value) return
    preferences.edit()
      .putBoolean(KEY_ENABLED, next.enabled)
      .putBoolean(KEY_DONE, next.done)
      .putBoolean(KEY_BLOCKED, next.blocked)
      .putBoolean(KEY_WORKING, next.working)
      .putBoolean(KEY_IDLE, next.idle)
      .apply()
    // The flow is updated after apply() is queued, and apply writes to disk asynchronously.
    _settings.value = next
  }

  /**
   * Missing keys fall back to the same defaults as the NotificationSettings constructor: enabled,
   * done and blocked are on, while working and idle are off.
   */
  private fun read(): NotificationSettings = NotificationSettings(
    enabled = preferences.getBoolean(KEY_ENABLED, true),
    done = preferences.getBoolean(KEY_DONE, true),
    blocked = preferences.getBoolean(KEY_BLOCKED, true),
    working = preferences.getBoolean(KEY_WORKING, false),
    idle = preferences.getBoolean(KEY_IDLE, false),
  )

  private companion object {
    const val PREFERENCES = "tormelio_notifications_v1"
    const val KEY_ENABLED = "enabled"
    const val KEY_DONE = "done"
    const val KEY_BLOCKED = "blocked"
    const val KEY_WORKING = "working"
    const val KEY_IDLE = "idle"
  }
}
