package dev.tormelio.android.data.repo

import dev.tormelio.android.data.model.AutomationsUiState
import dev.tormelio.android.data.model.HostAutomations
import dev.tormelio.android.data.model.LimitAutomationCreateRequest
import dev.tormelio.android.data.model.LimitAutomationRule
import dev.tormelio.android.data.security.HostConnector
import dev.tormelio.android.data.store.HostStore
import dev.tormelio.android.data.store.SavedHost
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class TormelioRepository(
    private val store: HostStore,
    private val connector: HostConnector,
) {
    // ── automations ────────────────────────────────────────────────────────

    private val _automationsState = MutableStateFlow(AutomationsUiState())
    /**
     * Serializes refreshes so a slower earlier fetch cannot overwrite the state written by a later
     * one. The mutex is not reentrant, but create and update call refreshAutomations outside it,
     * so they do not deadlock.
     */
    private val automationsMutex = Mutex()

    /** Fetch automations from every linked host. */
    suspend fun refreshAutomations() = automationsMutex.withLock {
        val hosts = store.load()
        // Publishes placeholders first. Hosts without a token show the sign-in error and are not
        // marked loading.
        _automationsState.value = AutomationsUiState(
            hosts.map { host ->
                HostAutomations(
                    id = host.id,
                    label = host.label,
                    error = if (host.token == null) "Sign in to configure automations" else null,
                    loading = host.token != null,
                )
            },
            loading = true,
        )
        // Under supervisorScope, one host's failing child coroutine does not cancel the fetches
        // for the other hosts.
        val results = supervisorScope { fetchAutomationResults(hosts, ::loadAutomations) }
        _automationsState.value = AutomationsUiState(
            results.map { (host, result) ->
                result.fold(
                    onSuccess = {
                        HostAutomations(
                            id = host.id,
                            label = host.label,
                            automations = it,
                        )
                    },
                    onFailure = { failure ->
                        HostAutomations(
                            id = host.id,
                            label = host.label,
                            error = failure.message ?: "Could not load automations",
                        )
                    },
                )
            },
            loading = false,
        )
    }

    suspend fun createAutomation(
        hostId: String,
        request: LimitAutomationCreateRequest,
    ): Result<LimitAutomationRule> {
        // A missing host or token becomes a failed Result before any request is sent.
        val host = store.load().firstOrNull { it.id == hostId }
            ?: return Result.failure(IllegalArgumentException("Server not found"))
        val token = host.token
            ?: return Result.failure(IllegalStateException("Sign in before configuring automations"))
        // Refreshes only after success. The caller still receives the create result, not the
        // refresh outcome.
        return capture {
            connector.api(host.profile).createAutomation(token, request)
        }.also { if (it.isSuccess) refreshAutomations() }
    }

    suspend fun updateAutomation(
        hostId: String,
        id: String,
        enabled: Boolean,
    ): Result<LimitAutomationRule> {
        val host = store.load().firstOrNull { it.id == hostId }
            ?: return Result.failure(IllegalArgumentException("Server not found"))
        val token = host.token
            ?: return Result.failure(IllegalStateException("Sign in before configuring automations"))
        return capture {
            connector.api(host.profile).updateAutomation(token, id, enabled)
        }.also { if (it.isSuccess) refreshAutomations() }
    }

}
