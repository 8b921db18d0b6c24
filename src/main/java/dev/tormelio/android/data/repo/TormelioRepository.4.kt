package dev.tormelio.android.data.repo

import dev.tormelio.android.data.model.ScheduleCreateRequest
import dev.tormelio.android.data.model.ScheduledAction
import dev.tormelio.android.data.model.TabCreateRequest
import dev.tormelio.android.data.security.HostConnector
import dev.tormelio.android.data.store.HostStore

/**
 * Every operation reports failure through its returned Result.
 */
class TormelioRepository(
    private val store: HostStore,
    private val connector: HostConnector,
) {
    suspend fun renameWorkspace(hostId: String, workspaceId: String, label: String): Result<Unit> =
        mutateTopology(hostId, "Sign in before renaming a workspace") { api, token ->
            api.renameWorkspace(token, workspaceId, label)
        }

    suspend fun focusWorkspace(hostId: String, workspaceId: String): Result<Unit> =
        mutateTopology(hostId, "Sign in before focusing a workspace") { api, token ->
            api.focusWorkspace(token, workspaceId)
        }

    suspend fun deleteWorkspace(hostId: String, workspaceId: String): Result<Unit> =
        mutateTopology(hostId, "Sign in before closing a workspace") { api, token ->
            api.deleteWorkspace(token, workspaceId)
        }

    suspend fun createTab(hostId: String, workspaceId: String, label: String, cwd: String): Result<Unit> =
        mutateTopology(hostId, "Sign in before creating a tab") { api, token ->
            api.createTab(token, TabCreateRequest(workspaceId, label, cwd))
        }

    suspend fun renameTab(hostId: String, tabId: String, label: String): Result<Unit> =
        mutateTopology(hostId, "Sign in before renaming a tab") { api, token ->
            api.renameTab(token, tabId, label)
        }

    suspend fun focusTab(hostId: String, tabId: String): Result<Unit> =
        mutateTopology(hostId, "Sign in before focusing a tab") { api, token ->
            api.focusTab(token, tabId)
        }

    suspend fun deleteTab(hostId: String, tabId: String): Result<Unit> =
        mutateTopology(hostId, "Sign in before closing a tab") { api, token ->
            api.deleteTab(token, tabId)
        }

    suspend fun createSchedule(hostId: String, request: ScheduleCreateRequest): Result<ScheduledAction> {
        // An unknown hostId yields a failed Result instead of throwing, so callers handle it like
        // any other failure.
        val host = store.load().firstOrNull { it.id == hostId }
            ?: return Result.failure(IllegalArgumentException("Server not found"))
        // A host with no stored token fails here, before any API client is built or request sent.
        val token = host.token
            ?: return Result.failure(IllegalStateException("Sign in before scheduling an action"))
        return capture {
            connector.api(host.profile).createSchedule(token, request)
        }.onSuccess {
            refreshSchedules()
        }
    }

}
