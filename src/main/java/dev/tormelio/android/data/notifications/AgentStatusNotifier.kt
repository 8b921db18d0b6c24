/*
 * Turns repository state into status-change notifications. observe flattens each host's session
 * snapshot into keyed observations and passes them to a tracker that remembers each key's last
 * known status between calls. It then keeps the transitions the current settings allow and posts
 * each one. The channel is created in the constructor, before any post can run, and forgetHost
 * clears a host's remembered statuses so its next observation counts as a first sighting.
 */
package dev.tormelio.android.data.notifications

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import dev.tormelio.android.data.model.AgentStatus
import dev.tormelio.android.data.model.SessionSnapshot
import dev.tormelio.android.data.repo.TormelioState
import kotlinx.coroutines.flow.StateFlow
import java.util.concurrent.atomic.AtomicInteger

private const val CHANNEL_ID = "agent-status"

private const val CHANNEL_NAME = "Agent status"

/**
 * Each post takes the next ID from this instance's counter, starting here, so a new notification
 * does not replace an earlier one.
 */
private const val NOTIFICATION_ID_START = 10_000

/** Posts a notification when an observed agent changes between known statuses. */
class AgentStatusNotifier(
    context: Context,
) {
    private val appContext = context.applicationContext
    private val manager = appContext.getSystemService(NotificationManager::class.java)
    private val preferences = NotificationPreferences(appContext)
    private val tracker = AgentStatusTransitionTracker()
    private val nextID = AtomicInteger(NOTIFICATION_ID_START)

    val settings: StateFlow<NotificationSettings> = preferences.settings

    init {
        createChannel()
    }

    fun setEnabled(enabled: Boolean) = preferences.setEnabled(enabled)

    fun setStatusEnabled(status: AgentStatus, enabled: Boolean) =
        preferences.setStatusEnabled(status, enabled)

    fun onForeground() = Unit

    fun onBackground() = Unit

    fun observe(state: TormelioState) {
        val hostsByID = state.hosts.associateBy { it.id }
        val observations = state.snapshotsByHost.flatMap { (hostID, snapshot) ->
            val host = hostsByID[hostID]
            // Uses the host ID as the server name when the host is missing from state.hosts or has
            // no label.
            snapshotObservations(hostID, host?.label ?: hostID, snapshot)
        }
        val transitions = tracker.observe(observations)
        val settings = settings.value
        transitions
            .filter { settings.allows(it.status) }
            .forEach(::post)
    }

    fun forgetHost(hostID: String) = tracker.forgetHost(hostID)

    /**
     * Drops the transition without retrying when Android 13+ lacks POST_NOTIFICATIONS or
     * notifications are off. The tracker has already stored the new status, so that change is not
     * reported again.
     */
    private fun post(transition: AgentStatusTransition) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                appContext,
                Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        if (!NotificationManagerCompatBridge.areNotificationsEnabled(appContext)) return
        val title = "${transition.server} · ${transition.agent}"
        val text = "Status: ${transition.status.label}"
        val notification = NotificationCompat.Builder(appContext, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .build()
        manager.notify(nextID.getAndIncrement(), notification)
    }

    /**
     * On API 26 and later a notification needs an existing channel to be shown, which is why init
     * creates this one.
     */
    private fun createChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply { description = "Agent status changes" }
        manager.createNotificationChannel(channel)
    }

    private companion object {
        /**
         * Lists agents first, then panes not already covered by an agent. Keys join the host ID, a
         * NUL character and "agent:" or "pane:" plus the ID; forgetHost matches on the host ID and
         * NUL prefix.
         */
        fun snapshotObservations(
            hostID: String,
            server: String,
            snapshot: SessionSnapshot,
        ): List<AgentStatusObservation> {
            val observations = mutableListOf<AgentStatusObservation>()
            val recognizedKeys = mutableSetOf<String>()
            val recognizedPanes = mutableSetOf<String>()
            snapshot.agents.forEach { agent ->
                val durableID = agent.id?.trim()?.takeIf(String::isNotEmpty)
                    ?: agent.paneId?.trim()?.takeIf(String::isNotEmpty)
                    ?: return@forEach
                val key = "$hostID\u0000agent:$durableID"
                // The first agent with a given key wins. An UNKNOWN agent is dropped before its
                // pane is recorded, so that pane can still be reported from snapshot.panes.
                if (!recognizedKeys.add(key) || agent.status == AgentStatus.UNKNOWN) return@forEach
                // Marks the pane so the pane loop below does not report the same agent a second
                // time.
                agent.paneId?.trim()?.takeIf(String::isNotEmpty)?.let(recognizedPanes::add)
                observations += AgentStatusObservation(
                    key = key,
                    server = server,
                    agent = agent.name?.trim()?.takeIf(String::isNotEmpty) ?: durableID,
                    status = agent.status,
                )
            }
            snapshot.panes.forEach { pane ->
                val paneID = pane.paneId?.trim()?.takeIf(String::isNotEmpty) ?: return@forEach
                // The pane ID is recorded before the status check, so a later duplicate of that
                // pane ID is skipped even when the first one was UNKNOWN.
                if (!recognizedPanes.add(paneID) || pane.agentStatus == AgentStatus.UNKNOWN) return@forEach
                val key = "$hostID\u0000pane:$paneID"
                if (recognizedKeys.add(key)) {
                    observations += AgentStatusObservation(
                        key = key,
                        server = server,
                        agent = pane.agent?.trim()?.takeIf(String::isNotEmpty) ?: paneID,
                        status = pane.agentStatus,
                    )
                }
            }
            return observations
        }
    }
}
