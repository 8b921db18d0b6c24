/*
 * Lists the screens the app can route between, one constant per destination.
 */
package dev.tormelio.android.ui

enum class AppRoute {
    SPACES,
    AGENTS,
    LIMITS,
    SCHEDULES,
    SETTINGS,
    ADD_HOST,
    LOGIN,
    TERMINAL,
}
