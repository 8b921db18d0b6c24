/*
 * Maps wire strings onto five agent states, each with a display label and a numeric priority.
 */
package dev.tormelio.android.data.model

enum class AgentStatus {
    IDLE, WORKING, BLOCKED, DONE, UNKNOWN;

    val label: String
        get() = when (this) {
            IDLE -> "idle"
            WORKING -> "working"
            BLOCKED -> "blocked"
            DONE -> "done"
            UNKNOWN -> "unknown"
        }

    val priority: Int
        get() = when (this) {
            // BLOCKED ranks highest (5) and UNKNOWN lowest (1), while DONE (3) sits between IDLE
            // and WORKING.
            IDLE -> 2
            WORKING -> 4
            BLOCKED -> 5
            DONE -> 3
            UNKNOWN -> 1
        }

    companion object {
        /**
         * Trims, lowercases and turns hyphens into underscores before matching, so " Done " gives
         * DONE, and null or unmatched input gives UNKNOWN.
         */
        fun fromWire(value: String?): AgentStatus = when (value?.trim()?.lowercase()?.replace('-', '_')) {
            "idle" -> IDLE
            "working" -> WORKING
            "blocked" -> BLOCKED
            "done" -> DONE
            else -> UNKNOWN
        }
    }
}
