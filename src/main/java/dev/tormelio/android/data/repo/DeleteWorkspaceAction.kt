package dev.tormelio.android.data.repo

import dev.tormelio.android.data.api.TormelioApi

/**
 * Has the TormelioApi.(token) shape that MutateTopologyAction accepts as its block.
 */
internal class DeleteWorkspaceAction(
    private val workspaceId: String
) : suspend (TormelioApi, String) -> Unit {
    override suspend fun invoke(api: TormelioApi, token: String) {
        api.closeWorkspace(token, workspaceId)
    }
}
