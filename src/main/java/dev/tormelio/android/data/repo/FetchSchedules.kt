/*
 * Loads a host's scheduled actions from the API chosen by its profile.
 */
package dev.tormelio.android.data.repo

import dev.tormelio.android.data.model.ScheduledAction
import dev.tormelio.android.data.store.SavedHost

internal suspend fun TormelioRepository.fetchSchedules(host: SavedHost): List<ScheduledAction> {
    val api = connector.api(host.profile)
    // Throws when the host's token is null.
    val token = requireNotNull(host.token)
    return api.schedules(token)
}
