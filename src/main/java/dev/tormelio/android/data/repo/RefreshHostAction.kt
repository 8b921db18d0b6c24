package dev.tormelio.android.data.repo

import dev.tormelio.android.data.model.SessionSnapshot
import dev.tormelio.android.data.store.SavedHost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/** Loads one host's snapshot and pairs the host with the captured outcome. */
internal class RefreshHostAction(
    private val repository: TormelioRepository,
    private val host: SavedHost
) : suspend (CoroutineScope) -> Pair<SavedHost, Result<SessionSnapshot>> {
    override suspend fun invoke(scope: CoroutineScope): Pair<SavedHost, Result<SessionSnapshot>> =
        host to repository.capture {
            val api = repository.connector.api(host.profile)
            // requireNotNull throws IllegalArgumentException when the token is null; like the api
            // lookup, this runs inside capture.
            repository.loadSnapshot(host, api, requireNotNull(host.token))
        }
}

/** The captured snapshot outcome of one host, as [RefreshHostAction] loads it. */
internal suspend fun TormelioRepository.refreshHostResult(host: SavedHost): Result<SessionSnapshot> =
    coroutineScope { RefreshHostAction(this@refreshHostResult, host)(this).second }
