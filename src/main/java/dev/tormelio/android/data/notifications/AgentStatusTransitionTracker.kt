/*
 * Remembers the last known status for each key across observe calls and reports only changes from
 * one known status to another.
 */
package dev.tormelio.android.data.notifications

import dev.tormelio.android.data.model.AgentStatus

/**
 * Produces one transition when a previously observed identity changes to a different
 * known status. Unknown and first observations are deliberately suppressed.
 */
class AgentStatusTransitionTracker {
    private val known = mutableMapOf<String, AgentStatus>()

    fun observe(observations: Iterable<AgentStatusObservation>): List<AgentStatusTransition> {
        val transitions = mutableListOf<AgentStatusTransition>()
        val seen = mutableSetOf<String>()
        for (observation in observations) {
            // Within a batch, only the first observation of a key counts. UNKNOWN leaves the
            // stored status as it is.
            if (!seen.add(observation.key) || observation.status == AgentStatus.UNKNOWN) continue
            // put returns the earlier status. Null means a first sighting, which is stored but not
            // reported.
            val previous = known.put(observation.key, observation.status)
            if (previous == null || previous == observation.status) continue
            transitions += AgentStatusTransition(
                observation.key,
                observation.server,
                observation.agent,
                previous,
                observation.status,
            )
        }
        return transitions
    }

    fun forgetHost(hostKey: String) {
        // Because of the NUL separator, forgetting host "a" leaves the keys of host "ab" alone.
        known.keys.removeAll { it.startsWith("$hostKey\u0000") }
    }

    fun clear() = known.clear()
}
