/*
 * Binds a workspace id and label into a suspend function that, given an api and token, calls
 * renameWorkspace with them.
 */
package dev.tormelio.android.data.repo

import dev.tormelio.android.data.api.TormelioApi

internal class RenameWorkspaceAction(
    private val workspaceId: String,
    private val label: String,
) : suspend (TormelioApi, String) -> Unit {
    override suspend fun invoke(api: TormelioApi, token: String) {
        api.renameWorkspace(token, workspaceId, label)
    }
}
