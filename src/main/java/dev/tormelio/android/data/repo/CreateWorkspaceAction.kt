package dev.tormelio.android.data.repo

import dev.tormelio.android.data.api.TormelioApi

/**
 * Has the TormelioApi.(token) shape that MutateTopologyAction accepts as its block.
 */
internal class CreateWorkspaceAction(
    private val label: String,
    private val cwd: String
) : suspend (TormelioApi, String) -> Unit {
    override suspend fun invoke(api: TormelioApi, token: String) {
        api.createWorkspace(token, label, cwd)
    }
}
