/*
 * Pings each saved host that has a token concurrently and keeps only the capabilities from each
 * reply, paired with its host.
 */
package dev.tormelio.android.data.repo

import dev.tormelio.android.data.api.ServerCapabilities
import dev.tormelio.android.data.store.SavedHost
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.supervisorScope

suspend fun TormelioRepository.refreshCapabilitiesResults(
    hosts: List<SavedHost>
): List<Pair<SavedHost, Result<ServerCapabilities>>> = supervisorScope {
    // Hosts without a token are left out, although the ping below is sent without one.
    hosts.filter { it.token != null }
        .map { host ->
            async {
                host to capture {
                    connector.api(host.profile).ping().capabilities
                }
            }
        }
        .awaitAll()
}
