/*
 * Runs a stored call against one saved host, building that host's API from its profile and passing
 * it the held token.
 */
package dev.tormelio.android.data.repo

import dev.tormelio.android.data.api.TormelioApi
import dev.tormelio.android.data.store.SavedHost

internal class MutateTopologyAction(
    private val block: suspend TormelioApi.(String) -> Unit,
    private val repository: TormelioRepository,
    private val host: SavedHost,
    private val token: String
) : suspend () -> Unit {
    override suspend fun invoke() {
        val api = repository.connector.api(host.profile)
        // api becomes the block's receiver and token its only argument.
        block(api, token)
    }
}
