/*
 * Loads a host's limits document from the API chosen by its profile.
 */
package dev.tormelio.android.data.repo

import dev.tormelio.android.data.model.LimitsDocument
import dev.tormelio.android.data.store.SavedHost

internal suspend fun TormelioRepository.fetchLimits(host: SavedHost, force: Boolean): LimitsDocument {
    val api = connector.api(host.profile)
    // Throws IllegalArgumentException when the host has no token.
    val token = requireNotNull(host.token)
    return if (force) api.refreshLimits(token) else api.limits(token)
}
