/*
 * Refreshes each saved host that has a token concurrently and pairs each host with its own result,
 * keeping the input order.
 */
package dev.tormelio.android.data.repo

import dev.tormelio.android.data.model.SessionSnapshot
import dev.tormelio.android.data.store.SavedHost
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.supervisorScope

suspend fun TormelioRepository.refreshAllResults(
    hosts: List<SavedHost>
): List<Pair<SavedHost, Result<SessionSnapshot>>> = supervisorScope {
    // Hosts without a token are dropped rather than reported as failures.
    hosts.filter { it.token != null }
        .map { host -> async { host to refreshHostResult(host) } }
        .awaitAll()
}
