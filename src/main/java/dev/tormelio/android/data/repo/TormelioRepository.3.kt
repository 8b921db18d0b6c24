package dev.tormelio.android.data.repo

import android.content.Context
import dev.tormelio.android.data.api.ApiException
import dev.tormelio.android.data.api.TormelioApi
import dev.tormelio.android.data.model.HostLimits
import dev.tormelio.android.data.model.HostLimitsStatus
import dev.tormelio.android.data.model.HostSchedules
import dev.tormelio.android.data.model.LimitsDocument
import dev.tormelio.android.data.model.LimitsUiState
import dev.tormelio.android.data.model.SchedulesUiState
import dev.tormelio.android.data.store.HostStore
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Each refresh kind has its own mutex, so limits, schedules and capabilities can refresh at the
 * same time while two refreshes of one kind never interleave their state writes.
 */
class TormelioRepository(private val context: Context) {
    private val store = HostStore(context)
    private val _state = MutableStateFlow(TormelioState())
    private val api = TormelioApi()
    private val _limitsState = MutableStateFlow(LimitsUiState())
    private val limitsMutex = Mutex()
    private val _schedulesState = MutableStateFlow(SchedulesUiState())
    private val schedulesMutex = Mutex()
    private val capabilitiesMutex = Mutex()
    suspend fun refreshLimits(force: Boolean) {
        limitsMutex.withLock {
            val hosts = store.load()
            val initial = hosts.map { host ->
                if (host.token == null) {
                    HostLimits(host.id, host.label, HostLimitsStatus.Unauthenticated)
                } else {
                    HostLimits(host.id, host.label, HostLimitsStatus.Loading)
                }
            }
            // Published before fetching so the UI shows Loading at once; copy keeps the previous
            // lastRefreshAtMillis until the new one is set.
            _limitsState.value = _limitsState.value.copy(
                hosts = initial,
                isRefreshing = true,
            )
            // supervisorScope with runCatching keeps one host's failure from cancelling the other
            // hosts' fetches.
            val results = supervisorScope {
                hosts.map { host ->
                    async {
                        val token = host.token
                        host to if (token == null) {
                            // Placeholder so every host keeps a slot in the results, in store
                            // order; its status is forced to Unauthenticated below.
                            Result.success(null)
                        } else {
                            runCatching { api.getLimits(host.endpoint, token, force) }
                        }
                    }
                }.awaitAll()
            }
            // Built fresh rather than copied, so any field not set here goes back to its default.
            _limitsState.value = LimitsUiState(
                hosts = results.map { (host, outcome) ->
                    // Hosts without a token stay unauthenticated whatever the fetch returned
                    val status: HostLimitsStatus = if (host.token == null) {
                        HostLimitsStatus.Unauthenticated
                    } else {
                        outcome.fold(
                            onSuccess = { document ->
                                HostLimitsStatus.Available(document as LimitsDocument)
                            },
                            onFailure = { error ->
                                HostLimitsStatus.Failed(
                                    (error as? ApiException)?.code,
                                    error.message ?: "Could not load limits",
                                )
                            },
                        )
                    }
                    HostLimits(host.id, host.label, status)
                },
                isRefreshing = false,
                lastRefreshAtMillis = System.currentTimeMillis(),
            )
        }
    }

    suspend fun refreshSchedules() {
        schedulesMutex.withLock {
            val hosts = store.load()
            _schedulesState.value = _schedulesState.value.copy(
                hosts = hosts.map { host ->
                    HostSchedules(
                        hostId = host.id,
                        label = host.label,
                        errorMessage = if (host.token == null) "Sign in to view schedules" else null,
                        loading = host.token != null,
                    )
                },
                isRefreshing = true,
            )
            val results = supervisorScope {
                hosts.map { host ->
                    async {
                        host to runCatching {
                            api.getSchedules(host.endpoint, host.token)
                        }
                    }
                }.awaitAll()
            }
            // Each host's fetch outcome replaces its interim loading or sign-in entry.
            _schedulesState.value = SchedulesUiState(
                hosts = results.map { (host, outcome) ->
                    outcome.fold(
                        onSuccess = { schedules ->
                            HostSchedules(
                                hostId = host.id,
                                label = host.label,
                                schedules = schedules,
                            )
                        },
                        onFailure = { error ->
                            HostSchedules(
                                hostId = host.id,
                                label = host.label,
                                errorMessage = error.message ?: "Could not load schedules",
                            )
                        },
                    )
                },
                isRefreshing = false,
                lastRefreshAtMillis = System.currentTimeMillis(),
            )
        }
    }

    suspend fun refreshCapabilities() {
        capabilitiesMutex.withLock {
            val hosts = store.load()
            val results = supervisorScope {
                hosts.filter { it.token != null }.map { host ->
                    async {
                        // checkNotNull cannot throw here because the list was filtered to hosts
                        // with a token.
                        host to runCatching { api.getServerCapabilities(host.endpoint, checkNotNull(host.token)) }
                    }
                }.awaitAll()
            }
            val authenticatedHostIds = hosts.filter { it.token != null }.map { it.id }.toSet()
            // Entries for hosts that were removed or lost their token are dropped, so the map only
            // holds authenticated hosts.
            val updated = _state.value.capabilitiesByHost
                .filterKeys { it in authenticatedHostIds }
                .toMutableMap()
            for ((host, outcome) in results) {
                outcome.onSuccess { capabilities ->
                    updated[host.id] = capabilities
                }.onFailure {
                    // A failed fetch removes the host's old capabilities instead of keeping stale
                    // ones.
                    updated.remove(host.id)
                }
            }
            _state.value = _state.value.copy(capabilitiesByHost = updated.toMap())
        }
    }

    suspend fun createWorkspace(
        hostId: String,
        label: String,
        cwd: String,
    ): Result<Unit> = mutateTopology(hostId, "Sign in before creating a workspace") { hostApi, token ->
        hostApi.createWorkspace(token, label, cwd)
    }

}
