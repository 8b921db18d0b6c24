/*
 * Pairs a host with the Result of its limits fetch, so each host keeps its own failure.
 */
package dev.tormelio.android.data.repo

import dev.tormelio.android.data.model.LimitsDocument
import dev.tormelio.android.data.store.SavedHost

internal suspend fun TormelioRepository.limitsResult(host: SavedHost, force: Boolean): Pair<SavedHost, Result<LimitsDocument>> {
    // A missing token yields a failure without calling the API.
    if (host.token == null) return host to Result.failure(IllegalStateException("Sign in to view limits"))
    return host to capture { fetchLimits(host, force) }
}
