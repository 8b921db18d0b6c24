/*
 * Keeps the client-side view of every saved host and publishes it through four StateFlows. One
 * covers the connection lifecycle and the other three cover limits, schedules and automations. The
 * connection flow runs inspectHost, then acceptTrust or rejectTrust, then login or pair, and ends
 * in a snapshot load. connect, refresh and refreshAll reload snapshots later. The public
 * operations that change the connection state bump a shared generation counter, and network
 * completions apply their results only while that counter is unchanged, so a newer action wins
 * over an older one still in flight. Each per-feature refresh runs under its own Mutex, and
 * mutations that succeed trigger the matching refresh before returning their Result.
 */
package dev.tormelio.android.data.repo

import dev.tormelio.android.data.api.ApiException
import dev.tormelio.android.data.api.TormelioApi
import dev.tormelio.android.data.api.UploadPart
import dev.tormelio.android.data.model.AutomationsUiState
import dev.tormelio.android.data.model.HostAutomations
import dev.tormelio.android.data.model.HostLimits
import dev.tormelio.android.data.model.HostLimitsStatus
import dev.tormelio.android.data.model.HostProfile
import dev.tormelio.android.data.model.HostSchedules
import dev.tormelio.android.data.model.LimitAutomationCreateRequest
import dev.tormelio.android.data.model.LimitAutomationRule
import dev.tormelio.android.data.model.LimitsDocument
import dev.tormelio.android.data.model.LimitsUiState
import dev.tormelio.android.data.model.ScheduleCreateRequest
import dev.tormelio.android.data.model.ScheduledAction
import dev.tormelio.android.data.model.SchedulesUiState
import dev.tormelio.android.data.model.SessionSnapshot
import dev.tormelio.android.data.model.UploadedFile
import dev.tormelio.android.data.security.HostConnector
import dev.tormelio.android.data.security.SpkiPin
import dev.tormelio.android.data.store.HostStore
import dev.tormelio.android.data.store.SavedHost
import dev.tormelio.android.data.ws.AttachResult
import dev.tormelio.android.data.ws.TormelioSocket
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * idFactory defaults to a random UUID string per accepted host; it can be replaced to make saved
 * host ids predictable.
 */
class TormelioRepository(
    private val store: HostStore,
    internal val connector: HostConnector,
    private val idFactory: () -> String = { UUID.randomUUID().toString() },
) {
    /**
     * Captured at the start of every public operation. If another operation
     * (reject trust, …) bumps it before the network work completes, the
     * in-flight completion aborts instead of clobbering the newer state.
     */
    private var operationGeneration: Long = 0

    // The initial value is read synchronously from the store at construction, so the host list and
    // active id are available before any suspend call runs.
    private val _state = MutableStateFlow(TormelioState(hosts = summaries(), activeHostId = store.activeHostId()))
    val state: StateFlow<TormelioState> = _state.asStateFlow()

    // The limits, schedules and automations flows are kept apart from the connection state, each
    // with a mutex so overlapping refreshes of the same feature run one after another instead of
    // interleaving their writes.
    private val _limitsState = MutableStateFlow(LimitsUiState())
    val limitsState: StateFlow<LimitsUiState> = _limitsState.asStateFlow()
    private val limitsMutex = Mutex()

    private val _schedulesState = MutableStateFlow(SchedulesUiState())
    val schedulesState: StateFlow<SchedulesUiState> = _schedulesState.asStateFlow()
    private val schedulesMutex = Mutex()

    private val _automationsState = MutableStateFlow(AutomationsUiState())
    val automationsState: StateFlow<AutomationsUiState> = _automationsState.asStateFlow()
    private val automationsMutex = Mutex()

    /** Guards capability refresh. */
    private val capabilitiesMutex = Mutex()

    // Resolves the server's actual key pin, checks it against any fingerprint supplied with the
    // candidate, and parks the result as pendingTrust for the user to confirm.
    suspend fun inspectHost(label: String, candidate: HostProfile) {
        val generation = ++operationGeneration

        // Any earlier pendingTrust is cleared here so a prompt for a previous candidate is not
        // shown while the new one is being discovered.
        _state.value = _state.value.copy(stage = ConnectionStage.DISCOVERING, error = null, pendingTrust = null)

        capture {
            // The pin observed from the live connection is what gets saved, not the supplied
            // value; the supplied one only serves as a check.
            val fingerprint = connector.observePin(candidate)
            val supplied = candidate.fingerprint
            // With no supplied fingerprint the check is skipped and the observed pin goes straight
            // to the user for confirmation; a mismatch becomes a failure through capture.
            if (supplied != null && !SpkiPin.constantTimeEquals(supplied, fingerprint)) {
                throw SecurityException("QR fingerprint does not match the server certificate")
            }
            // A blank label falls back to the host name, e.g. label "  " with host "box.lan" gives
            // label "box.lan"; the pairing code rides along so acceptTrust can hand it back.
            PendingTrust(
                label = label.trim().ifEmpty { candidate.host },
                profile = HostProfile(candidate.host, candidate.port, fingerprint, candidate.pairingCode),
            )
        }.onSuccess {
            // Example: this call takes generation 5, the user rejects and the counter becomes 6,
            // so when observePin returns 5 != 6 and the result is dropped.
            if (generation == operationGeneration) {
                _state.value = _state.value.copy(stage = ConnectionStage.AWAITING_TRUST, pendingTrust = it)
            }
        }.onFailure { if (generation == operationGeneration) fail(it) }
    }

    // Needs no network work; the counter bump alone is what stops a pending inspectHost.
    fun rejectTrust() {
        // Invalidate any inspectHost continuation still suspended on the
        // network — otherwise it would resurrect AWAITING_TRUST a moment
        // after the user just canceled.
        ++operationGeneration
        _state.value = _state.value.copy(stage = ConnectionStage.IDLE, pendingTrust = null, error = null)
    }

    /** Saves the trusted host and returns its pairing code, or null when there is none or nothing to trust. */
    fun acceptTrust(): String? {
        // The counter is bumped even when nothing is pending, so an inspectHost still in flight
        // cannot reinstate a trust prompt after this call.
        ++operationGeneration
        val pending = _state.value.pendingTrust ?: return null
        // The pairing code is handed back to the caller, not stored with the host.
        val pairingCode = pending.profile.pairingCode
        // The saved profile is rebuilt from host, port and fingerprint only, with no token yet;
        // each accept takes a new id from idFactory.
        val host = SavedHost(idFactory(), pending.label, HostProfile(pending.profile.host, pending.profile.port, pending.profile.fingerprint))
        store.save(host)
        // The accepted host becomes the active host both in the store and in the published state,
        // and any previous snapshot is cleared.
        store.setActiveHost(host.id)
        // With no pairing code the stage is NEEDS_LOGIN for the password path; with one it is
        // AUTHENTICATING while the returned code is used.
        _state.value = _state.value.copy(
            hosts = summaries(),
            activeHostId = host.id,
            stage = if (pairingCode == null) ConnectionStage.NEEDS_LOGIN else ConnectionStage.AUTHENTICATING,
            pendingTrust = null,
            snapshot = null,
            error = null,
        )
        return pairingCode
    }

    // Signs in to the active host with a password, stores the issued token and loads the first
    // snapshot.
    suspend fun login(password: String) {
        val generation = ++operationGeneration
        // Validation failures go through fail, which sets stage ERROR, after the generation bump,
        // so they also supersede older operations.
        val host = activeSavedHost() ?: run {
            fail("Select a host first")
            return
        }
        if (password.isEmpty()) {
            fail("Enter the server password")
            return
        }

        // The previous snapshot is left in place while authenticating; only stage and error
        // change.
        _state.value = _state.value.copy(stage = ConnectionStage.AUTHENTICATING, error = null)

        capture {
            val api = connector.api(host.profile)
            val result = api.login(password)
            // The token is persisted before the snapshot is fetched, so a snapshot failure still
            // leaves the host stored with the new token.
            val updated = host.copy(token = result.token, tokenId = result.tokenId)
            store.save(updated)
            loadSnapshot(updated, api)
        }.onSuccess { snapshot ->
            if (generation == operationGeneration) {
                // hosts is recomputed because the summary for this host now reports it as
                // authenticated.
                _state.value = _state.value.copy(
                    hosts = summaries(),
                    stage = ConnectionStage.CONNECTED,
                    snapshot = snapshot,
                    snapshotsByHost = _state.value.snapshotsByHost + (host.id to snapshot),
                    snapshotErrorsByHost = _state.value.snapshotErrorsByHost - host.id,
                    error = null,
                )
            }
        }.onFailure {
            // Any failure, whether from login or from loading the snapshot, lands in NEEDS_LOGIN
            // rather than ERROR, with a fallback message when the exception has none.
            if (generation == operationGeneration) {
                _state.value = _state.value.copy(
                    stage = ConnectionStage.NEEDS_LOGIN,
                    error = it.message ?: "Sign in failed",
                )
            }
        }
    }

    // Same flow as login, but it exchanges a pairing code for a token and passes the saved host's
    // label along with it.
    suspend fun pair(pairingCode: String) {
        operationGeneration += 1
        val operation = operationGeneration
        val host = activeSavedHost()
        if (host == null) {
            fail("Select a host first")
            return
        }
        // isBlank rejects whitespace-only codes such as "   "; the code is trimmed before it is
        // sent.
        if (pairingCode.isBlank()) {
            fail("Pairing token is empty")
            return
        }
        _state.value = _state.value.copy(stage = ConnectionStage.AUTHENTICATING, error = null)
        val outcome = capture {
            val api = connector.api(host.profile)
            val pairing = api.pair(pairingCode.trim(), host.label)
            val updated = host.copy(token = pairing.token, tokenId = pairing.tokenId)
            store.save(updated)
            loadSnapshot(updated, api)
        }
        outcome.onSuccess { snapshot ->
            if (operation == operationGeneration) {
                _state.value =
                    _state.value.copy(
                        hosts = summaries(),
                        stage = ConnectionStage.CONNECTED,
                        snapshot = snapshot,
                        snapshotsByHost = _state.value.snapshotsByHost + (host.id to snapshot),
                        snapshotErrorsByHost = _state.value.snapshotErrorsByHost - host.id,
                        error = null,
                    )
            }
        }
        outcome.onFailure {
            if (operation == operationGeneration) {
                _state.value =
                    _state.value.copy(
                        stage = ConnectionStage.NEEDS_LOGIN,
                        error = it.message ?: "Pairing failed",
                    )
            }
        }
    }

    // Makes hostId the active host. A host without a token stops at NEEDS_LOGIN; otherwise every
    // host is refreshed.
    suspend fun connect(hostId: String) {
        // This bump invalidates earlier in-flight completions; refreshAll then bumps again for its
        // own run.
        operationGeneration += 1
        val host = store.load().firstOrNull { it.id == hostId }
        if (host == null) {
            fail("Host not found")
            return
        }
        store.setActiveHost(host.id)
        // Dropping this host's cached snapshot and error means the LOADING screen shows no stale
        // data from an earlier session.
        _state.value =
            _state.value.copy(
                hosts = summaries(),
                activeHostId = host.id,
                stage = if (host.token == null) ConnectionStage.NEEDS_LOGIN else ConnectionStage.LOADING,
                snapshot = null,
                snapshotsByHost = _state.value.snapshotsByHost - host.id,
                snapshotErrorsByHost = _state.value.snapshotErrorsByHost - host.id,
                error = null,
            )
        if (host.token != null) {
            refreshAll()
        }
    }

    // Reloads the snapshot of the active host only.
    suspend fun refresh() {
        operationGeneration += 1
        val operation = operationGeneration
        val host = activeSavedHost()
        if (host == null) {
            fail("Select a host first")
            return
        }
        val token = host.token
        if (token == null) {
            // A missing token is not treated as an error: the stage becomes NEEDS_LOGIN and no
            // message is set.
            _state.value = _state.value.copy(stage = ConnectionStage.NEEDS_LOGIN)
            return
        }
        // An already connected view stays CONNECTED during the reload instead of flashing LOADING;
        // any other stage shows LOADING.
        val wasConnected = _state.value.stage == ConnectionStage.CONNECTED
        _state.value =
            _state.value.copy(
                stage = if (wasConnected) ConnectionStage.CONNECTED else ConnectionStage.LOADING,
                error = null,
            )
        capture {
                val api = connector.api(host.profile)
                // The token is passed explicitly from the checked local, so the requireNotNull
                // default in loadSnapshot is not used here.
                loadSnapshot(host, api, token)
            }
            .onSuccess { snapshot ->
                if (operation == operationGeneration) {
                    _state.value =
                        _state.value.copy(
                            stage = ConnectionStage.CONNECTED,
                            snapshot = snapshot,
                            snapshotsByHost = _state.value.snapshotsByHost + (host.id to snapshot),
                            snapshotErrorsByHost = _state.value.snapshotErrorsByHost - host.id,
                        )
                }
            }
            .onFailure {
                // On failure the message is recorded for this host and fail moves the stage to
                // ERROR, while the last good snapshot remains in state.
                if (operation == operationGeneration) {
                    _state.value =
                        _state.value.copy(
                            snapshotErrorsByHost =
                                _state.value.snapshotErrorsByHost + (host.id to (it.message ?: "Could not refresh host"))
                        )
                    fail(it)
                }
            }
    }

    // Reloads snapshots for every saved host in parallel and derives the stage from the active
    // host's outcome alone.
    suspend fun refreshAll() {
        operationGeneration += 1
        val operation = operationGeneration
        val hosts = store.load()
        // The active host is looked up in this same store read, so the id and the loaded list
        // agree.
        val active = hosts.firstOrNull { it.id == _state.value.activeHostId }
        if (active == null) {
            fail("Select a host first")
            return
        }
        // A tokenless active host clears its cached data and stops; the other hosts are not
        // fetched in that case.
        if (active.token == null) {
            _state.value =
                _state.value.copy(
                    stage = ConnectionStage.NEEDS_LOGIN,
                    snapshot = null,
                    snapshotsByHost = _state.value.snapshotsByHost - active.id,
                    snapshotErrorsByHost = _state.value.snapshotErrorsByHost - active.id,
                )
            return
        }
        val wasConnected = _state.value.stage == ConnectionStage.CONNECTED
        _state.value =
            _state.value.copy(
                stage = if (wasConnected) ConnectionStage.CONNECTED else ConnectionStage.LOADING,
                error = null,
            )
        // These copies start from the current maps, so entries for ids that are not in this store
        // read are carried over unchanged.
        val snapshots = _state.value.snapshotsByHost.toMutableMap()
        val snapshotErrors = _state.value.snapshotErrorsByHost.toMutableMap()
        // capture turns each host's exception into a failed Result inside its own async, so one
        // unreachable host does not fail awaitAll for the others, while cancellation still
        // propagates. A host without a token fails inside loadSnapshot's requireNotNull default
        // and is recorded as an error like any other.
        val results = supervisorScope {
            hosts
                .map { host ->
                    async { host to capture { loadSnapshot(host, connector.api(host.profile)) } }
                }
                .awaitAll()
        }
        // If another operation ran while the fetches were suspended, the whole batch is discarded
        // rather than merged.
        if (operation != operationGeneration) return
        results.forEach { (host, result) ->
            result.onSuccess {
                snapshots[host.id] = it
                snapshotErrors.remove(host.id)
            }
            // A failure overwrites the error but keeps the previous snapshot, so in ERROR the
            // active host can still show its last good data.
            result.onFailure { snapshotErrors[host.id] = it.message ?: "Could not refresh host" }
        }
        val activeSnapshot = snapshots[active.id]
        val activeError = snapshotErrors[active.id]
        // Example: the active host fails with "timeout" while two others succeed; the stage
        // becomes ERROR with error "timeout", and both successful snapshots are still published.
        if (activeError != null) {
            _state.value =
                _state.value.copy(
                    stage = ConnectionStage.ERROR,
                    snapshot = activeSnapshot,
                    snapshotsByHost = snapshots.toMap(),
                    snapshotErrorsByHost = snapshotErrors.toMap(),
                    error = activeError,
                )
        } else {
            _state.value =
                _state.value.copy(
                    stage = ConnectionStage.CONNECTED,
                    snapshot = activeSnapshot,
                    snapshotsByHost = snapshots.toMap(),
                    snapshotErrorsByHost = snapshotErrors.toMap(),
                    error = null,
                )
        }
    }

    // force is passed through to limitsResults unchanged; the rest of the logic does not depend on
    // it.
    suspend fun refreshLimits(force: Boolean) {
        limitsMutex.withLock {
            val hosts = store.load()
            // Placeholders are published first so the UI can show which hosts are loading and
            // which need sign-in before any request returns.
            val initial = hosts.map { host ->
                if (host.token == null) {
                    HostLimits(host.id, host.label, HostLimitsStatus.Unauthenticated)
                } else {
                    HostLimits(host.id, host.label, HostLimitsStatus.Loading)
                }
            }
            _limitsState.value = _limitsState.value.copy(
                hosts = initial,
                refreshing = true,
            )
            val results = limitsResults(hosts, force)
            // A fresh LimitsUiState replaces the previous value, so any field not set here returns
            // to its default.
            _limitsState.value = LimitsUiState(
                hosts = results.map { (host, outcome) ->
                    // Hosts without a token stay unauthenticated whatever the fetch returned
                    val status: HostLimitsStatus = if (host.token == null) {
                        HostLimitsStatus.Unauthenticated
                    } else {
                        // The numeric code is kept only for ApiException failures; any other error
                        // reports a null code and its message.
                        outcome.fold(
                            onSuccess = { document ->
                                HostLimitsStatus.Available(document)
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
                refreshing = false,
                lastRefreshAtMillis = System.currentTimeMillis(),
            )
        }
    }

    // Same two-phase pattern as refreshLimits: placeholders first, then one final replacement once
    // every host's result is in.
    suspend fun refreshSchedules() {
        schedulesMutex.withLock {
            val hosts = store.load()
            _schedulesState.value = _schedulesState.value.copy(
                hosts = hosts.map { host ->
                    HostSchedules(
                        hostId = host.id,
                        label = host.label,
                        error = if (host.token == null) "Sign in to view schedules" else null,
                        loading = host.token != null,
                    )
                },
                refreshing = true,
            )
            val results = schedulesResults(hosts)
            // Unlike refreshLimits, the final state is built from each outcome alone, with no
            // separate token check.
            _schedulesState.value = SchedulesUiState(
                hosts = results.map { (host, outcome) ->
                    outcome.fold(
                        onSuccess = { schedules ->
                            HostSchedules(
                                hostId = host.id,
                                label = host.label,
                                actions = schedules,
                            )
                        },
                        onFailure = { error ->
                            HostSchedules(
                                hostId = host.id,
                                label = host.label,
                                error = error.message ?: "Could not load schedules",
                            )
                        },
                    )
                },
                refreshing = false,
                lastRefreshAtMillis = System.currentTimeMillis(),
            )
        }
    }

    // Rebuilds capabilitiesByHost from the current hosts without clearing it first, so the UI
    // keeps the old values until this finishes.
    suspend fun refreshCapabilities() {
        capabilitiesMutex.withLock {
            val hosts = store.load()
            val results = refreshCapabilitiesResults(hosts)
            // Entries for hosts that are no longer signed in, or no longer stored, are dropped
            // before the new results are applied.
            val authenticatedHostIds = hosts.filter { it.token != null }.map { it.id }.toSet()
            val updated = _state.value.capabilitiesByHost
                .filterKeys { it in authenticatedHostIds }
                .toMutableMap()
            // A success replaces the host's entry and a failure removes it, so a host never shows
            // capabilities from an earlier, failed refresh.
            for ((host, outcome) in results) {
                outcome.onSuccess { capabilities ->
                    updated[host.id] = capabilities
                }.onFailure {
                    updated.remove(host.id)
                }
            }
            _state.value = _state.value.copy(capabilitiesByHost = updated.toMap())
        }
    }

    // Each workspace and tab action delegates to mutateTopology, which resolves the host and token
    // and runs refreshAll after a success.
    suspend fun createWorkspace(
        hostId: String,
        label: String,
        cwd: String,
    ): Result<Unit> = mutateTopology(hostId, "Sign in before creating a workspace") { hostApi, token ->
        hostApi.createWorkspace(token, label, cwd)
    }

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
            api.closeWorkspace(token, workspaceId)
        }

    suspend fun createTab(hostId: String, workspaceId: String, label: String, cwd: String): Result<Unit> =
        mutateTopology(hostId, "Sign in before creating a tab") { api, token ->
            api.createTab(token, workspaceId, label, cwd)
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
            api.closeTab(token, tabId)
        }

    // Returns the created action; after a success the schedule list is reloaded before returning,
    // waiting on schedulesMutex if another refresh is running.
    suspend fun createSchedule(hostId: String, request: ScheduleCreateRequest): Result<ScheduledAction> {
        val host = store.load().firstOrNull { it.id == hostId }
            ?: return Result.failure(IllegalArgumentException("Server not found"))
        val token = host.token
            ?: return Result.failure(IllegalStateException("Sign in before scheduling an action"))
        return capture {
            connector.api(host.profile).createSchedule(token, request)
        }.onSuccess {
            refreshSchedules()
        }
    }

    // Looks up the saved host and its token, then cancels the schedule remotely;
    // on success the schedule list is refreshed.
    suspend fun cancelSchedule(hostId: String, id: String): Result<ScheduledAction> {
        val host = store.load().firstOrNull { it.id == hostId } ?: return Result.failure(IllegalArgumentException("Server not found"))
        val token = host.token ?: return Result.failure(IllegalStateException("Sign in before changing schedules"))
        val result = capture {
            connector.api(host.profile).cancelSchedule(token, id)
        }
        // The returned result is the cancel call's own, whatever the refresh shows.
        if (result.isSuccess) refreshSchedules()
        return result
    }

    // A stateless pass-through: no published state changes and the transcription text comes back
    // as the Result value.
    suspend fun transcribeVoice(
        hostId: String,
        audio: ByteArray,
        fileName: String,
        mimeType: String
    ): Result<String> {
        val host = store.load().firstOrNull { it.id == hostId } ?: return Result.failure(IllegalArgumentException("Server not found"))
        val token = host.token ?: return Result.failure(IllegalStateException("Sign in before using voice input"))
        return capture {
            connector.api(host.profile).transcribeVoice(
                token,
                audio,
                fileName,
                mimeType
            )
        }
    }

    // Also stateless; the uploaded file list comes back exactly as the API returns it.
    suspend fun uploadFiles(hostId: String, files: List<UploadPart>): Result<List<UploadedFile>> {
        val host = store.load().firstOrNull { it.id == hostId } ?: return Result.failure(IllegalArgumentException("Server not found"))
        val token = host.token ?: return Result.failure(IllegalStateException("Sign in before uploading files"))
        return capture {
            connector.api(host.profile).uploadFiles(token, files)
        }
    }

    /** Fetch automations from every linked host. */
    suspend fun refreshAutomations() = automationsMutex.withLock {
        val hosts = store.load()
        // Placeholders come first; tokenless hosts show a sign-in hint instead of loading.
        _automationsState.value = AutomationsUiState(
            hosts.map { host ->
                HostAutomations(
                    hostId = host.id,
                    label = host.label,
                    error = if (host.token == null) "Sign in to configure automations" else null,
                    loading = host.token != null,
                )
            },
            refreshing = true,
        )
        val results = refreshAutomationsResults(hosts)
        // The final value replaces the placeholders in one assignment; it is also withLock's
        // result, so the function returns Unit.
        _automationsState.value = AutomationsUiState(
            results.map { (host, result) ->
                result.fold(
                    onSuccess = {
                        HostAutomations(
                            hostId = host.id,
                            label = host.label,
                            rules = it,
                        )
                    },
                    onFailure = { failure ->
                        HostAutomations(
                            hostId = host.id,
                            label = host.label,
                            error = failure.message ?: "Could not load automations",
                        )
                    },
                )
            },
            refreshing = false,
        )
    }

    // Follows the createSchedule pattern; .also runs refreshAutomations only when the call
    // succeeded and returns the original result.
    suspend fun createAutomation(
        hostId: String,
        request: LimitAutomationCreateRequest,
    ): Result<LimitAutomationRule> {
        val host = store.load().firstOrNull { it.id == hostId }
            ?: return Result.failure(IllegalArgumentException("Server not found"))
        val token = host.token
            ?: return Result.failure(IllegalStateException("Sign in before configuring automations"))
        return capture {
            connector.api(host.profile).createAutomation(token, request)
        }.also { if (it.isSuccess) refreshAutomations() }
    }

    // enabled is sent as given; the updated rule is returned and the automation list is reloaded
    // after a success.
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

    // Runs [block] against the API of the saved host [hostId] with its token and
    // refreshes everything when it succeeds.
    private suspend fun mutateTopology(
        hostId: String,
        authMessage: String,
        block: suspend (api: TormelioApi, token: String) -> Unit,
    ): Result<Unit> {
        // The two guard failures use different exception types, so callers can tell an unknown
        // host from one that needs sign-in.
        val saved = store.load().firstOrNull { it.id == hostId }
            ?: return Result.failure(IllegalArgumentException("Server not found"))
        val token = saved.token
            ?: return Result.failure(IllegalStateException(authMessage))
        val result = capture { block(connector.api(saved.profile), token) }
        // refreshAll bumps the generation, so a successful mutation also supersedes any connect,
        // login or refresh still in flight.
        if (result.isSuccess) refreshAll()
        return result
    }

    /** Delete one automation on the chosen host. */
    suspend fun deleteAutomation(hostId: String, id: String): Result<LimitAutomationRule> {
        // Same guard and refresh sequence as createAutomation, written with an explicit isSuccess
        // check.
        val saved = store.load().firstOrNull { it.id == hostId }
            ?: return Result.failure(IllegalArgumentException("Server not found"))
        val token = saved.token
            ?: return Result.failure(IllegalStateException("Sign in before configuring automations"))
        val result = capture { connector.api(saved.profile).deleteAutomation(token, id) }
        if (result.isSuccess) refreshAutomations()
        return result
    }

    // ── Terminal + events ---------------------------------------------

    /** Open a socket to the active host and attach it to [paneId]. A busy pane
     *  closes the socket and is reported as [TerminalOpenResult.Busy]. */
    suspend fun openTerminal(
        paneId: String,
        cols: Int,
        rows: Int,
        takeover: Boolean = false,
    ): TerminalOpenResult {
        // Guard failures are returned as Failed values instead of being thrown.
        val host = activeSavedHost() ?: return TerminalOpenResult.Failed("Select a host first")
        val token = host.token ?: return TerminalOpenResult.Failed("Sign in before opening a terminal")
        var socket: TormelioSocket? = null
        return try {
            // The socket is tracked in a nullable var so the catch blocks can close it whether the
            // failure came from opening or from attaching.
            socket = connector.openSocket(host.profile, token)
            when (val r = socket.attach(paneId, cols, rows, takeover)) {
                is AttachResult.Attached -> TerminalOpenResult.Opened(TerminalConnection(socket, r))
                is AttachResult.Busy -> {
                    // After closing it for a busy pane, the var is set to null so no later path
                    // closes it a second time.
                    socket.close(); socket = null
                    TerminalOpenResult.Busy(r.paneId, r.observable)
                }
            }
        } catch (e: CancellationException) {
            // Cancellation closes the socket and is rethrown, so the coroutine is cancelled rather
            // than reporting Failed.
            socket?.close(); throw e
        } catch (t: Throwable) {
            socket?.close()
            // Any other error closes the socket and becomes Failed, with a fallback message when
            // the exception has none.
            TerminalOpenResult.Failed(t.message ?: "Could not open terminal")
        }
    }

    /** Connect + subscribe to the live event stream of the active host.
     *  Returns null when there is no signed-in host or when connecting or
     *  subscribing fails. */
    suspend fun openEvents(): TormelioSocket? {
        // Returns null without opening anything when there is no active host or no token.
        val host = activeSavedHost() ?: return null
        val token = host.token ?: return null
        var socket: TormelioSocket? = null
        return try {
            socket = connector.openSocket(host.profile, token)
            socket.subscribeEvents()
            socket
        } catch (e: CancellationException) {
            socket?.close(); throw e
        } catch (t: Throwable) {
            // Ordinary failures close any half-open socket and become null; cancellation is
            // rethrown above.
            socket?.close(); null
        }
    }

    /** Disconnect the current session but leave any saved per-host session intact. */
    fun disconnect() {
        // Bumping the generation drops in-flight completions. activeHostId and the stored token
        // remain, so connect can resume without signing in again.
        operationGeneration++
        val activeId = _state.value.activeHostId
        _state.value = _state.value.copy(
            stage = ConnectionStage.IDLE,
            snapshot = null,
            snapshotsByHost = if (activeId == null) _state.value.snapshotsByHost
            else _state.value.snapshotsByHost - activeId,
            snapshotErrorsByHost = if (activeId == null) _state.value.snapshotErrorsByHost
            else _state.value.snapshotErrorsByHost - activeId,
            error = null,
        )
    }

    /** Drop the token for the active host, returning to LOGIN. */
    fun logout() {
        // The bump happens before the host lookup, so in-flight work is invalidated even when
        // there is no active host to sign out.
        operationGeneration++
        val host = activeSavedHost() ?: return
        // Only token and tokenExpiresAt are cleared on the saved host; the label and profile stay.
        store.save(host.copy(token = null, tokenExpiresAt = null))
        _state.value = _state.value.copy(
            hosts = summaries(),
            stage = ConnectionStage.NEEDS_LOGIN,
            snapshot = null,
            snapshotsByHost = _state.value.snapshotsByHost - host.id,
            snapshotErrorsByHost = _state.value.snapshotErrorsByHost - host.id,
            capabilitiesByHost = _state.value.capabilitiesByHost - host.id,
            error = null,
        )
    }

    /** Remove a saved host locally. Use [revokeAndRemoveHost] for an authorized remote forget. */
    fun removeHost(id: String) {
        // Everything after store.remove reads the store's new active id. When it is null the stage
        // becomes IDLE; otherwise the stage stays and the snapshot comes from that host's cache,
        // or null if none is cached.
        operationGeneration++
        store.remove(id)
        _state.value = _state.value.copy(
            hosts = summaries(),
            activeHostId = store.activeHostId(),
            stage = if (store.activeHostId() == null) ConnectionStage.IDLE else _state.value.stage,
            snapshot = _state.value.snapshotsByHost[store.activeHostId()],
            snapshotsByHost = _state.value.snapshotsByHost - id,
            snapshotErrorsByHost = _state.value.snapshotErrorsByHost - id,
            capabilitiesByHost = _state.value.capabilitiesByHost - id,
            error = null,
        )
    }

    /**
     * Tell the host to revoke this device credential first, then forget locally.
     * Revocation is best-effort: an unreachable host must not trap the user with local data.
     */
    suspend fun revokeAndRemoveHost(id: String) {
        // The host is looked up before removal so its profile and token are still available for
        // the revoke call.
        val host = store.load().firstOrNull { it.id == id }
        // runCatching discards any revoke failure, and removeHost runs whether or not the host
        // answered.
        host?.token?.let { token ->
            runCatching { connector.api(host.profile).revokeSelf(token) }
        }
        removeHost(id)
    }

    // Only the message is cleared; the stage stays, so an ERROR stage remains without text.
    fun clearError() {
        _state.value = _state.value.copy(error = null)
    }

    /** Surfaces a UI-side error (e.g. a malformed "Add by URL" input) on the status banner. */
    fun reportError(message: String) {
        // Goes through fail, so the stage also becomes ERROR, not just the banner text.
        fail(message)
    }

    /** Fetch and parse a fresh [SessionSnapshot] for [host]. */
    internal suspend fun loadSnapshot(
        host: SavedHost,
        api: TormelioApi,
        token: String = requireNotNull(host.token),
    ): SessionSnapshot = SessionSnapshot.parse(api.snapshot(token))

    // Reads the store on every call, so it returns null both when no id is active and when the
    // active id is no longer stored.
    private fun activeSavedHost(): SavedHost? =
        store.load().firstOrNull { it.id == _state.value.activeHostId }

    // A host counts as authenticated in its summary purely on whether a token is stored, not
    // whether that token is still valid.
    private fun summaries(): List<HostSummary> =
        store.load().map { HostSummary(it.id, it.label, it.profile, it.token != null) }

    /** Map exceptions to Result without swallowing cancellation. */
    internal suspend inline fun <T> capture(crossinline block: suspend () -> T): Result<T> =
        try { Result.success(block()) } catch (e: CancellationException) { throw e } catch (t: Throwable) { Result.failure(t) }

    // Exceptions without a message fall back to "Connection failed".
    private fun fail(error: Throwable) {
        fail(error.message ?: "Connection failed")
    }

    private fun fail(message: String) {
        // Only stage and error change; the snapshot and cached maps are left as they were.
        _state.value = _state.value.copy(stage = ConnectionStage.ERROR, error = message)
    }
}
