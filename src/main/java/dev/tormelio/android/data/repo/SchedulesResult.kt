/*
 * Pairs a host with the Result of its schedules fetch.
 */
package dev.tormelio.android.data.repo

import dev.tormelio.android.data.model.ScheduledAction
import dev.tormelio.android.data.store.SavedHost

internal suspend fun TormelioRepository.schedulesResult(host: SavedHost): Pair<SavedHost, Result<List<ScheduledAction>>> {
    // Failing early here means fetchSchedules never sees a null token.
    if (host.token == null) return host to Result.failure(IllegalStateException("Sign in to view schedules"))
    return host to capture { fetchSchedules(host) }
}
