/*
 * Fetches schedules for every host at the same time, returning pairs in the same order as hosts.
 */
package dev.tormelio.android.data.repo

import dev.tormelio.android.data.model.ScheduledAction
import dev.tormelio.android.data.store.SavedHost

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.supervisorScope

internal suspend fun TormelioRepository.schedulesResults(hosts: List<SavedHost>): List<Pair<SavedHost, Result<List<ScheduledAction>>>> =
    supervisorScope {
        hosts.map { host -> async { schedulesResult(host) } }.awaitAll()
    }
