/*
 * Fetches limits for every host at the same time and returns the pairs in the same order as hosts.
 */
package dev.tormelio.android.data.repo

import dev.tormelio.android.data.model.LimitsDocument
import dev.tormelio.android.data.store.SavedHost

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.supervisorScope

internal suspend fun TormelioRepository.limitsResults(hosts: List<SavedHost>, force: Boolean): List<Pair<SavedHost, Result<LimitsDocument>>> =
    supervisorScope {
        hosts.map { host -> async { limitsResult(host, force) } }.awaitAll()
    }
