package dev.tormelio.android.data.repo

import dev.tormelio.android.data.model.AutomationsUiState
import dev.tormelio.android.data.model.HostProfile
import dev.tormelio.android.data.model.LimitsUiState
import dev.tormelio.android.data.model.SchedulesUiState
import dev.tormelio.android.data.security.HostConnector
import dev.tormelio.android.data.security.SpkiPin
import dev.tormelio.android.data.store.HostStore
import dev.tormelio.android.data.store.SavedHost
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

class TormelioRepository(
    private val store: HostStore,
    private val connector: HostConnector,
    private val idFactory: () -> String = { UUID.randomUUID().toString() },
) {
    /**
     * Captured at the start of every public operation. If another operation
     * (reject trust, …) bumps it before the network work completes, the
     * in-flight completion aborts instead of clobbering the newer state.
     */
    private var operationGeneration: Long = 0

    private val _state = MutableStateFlow(TormelioState(summaries = summaries(), activeHostId = store.activeHostId()))
    val state: StateFlow<TormelioState> = _state.asStateFlow()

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

    suspend fun inspectHost(label: String, candidate: HostProfile) {
        val generation = ++operationGeneration

        // Clearing pendingTrust first means an earlier inspection cannot be accepted while this
        // one runs.
        _state.value = _state.value.copy(stage = ConnectionStage.DISCOVERING, error = null, pendingTrust = null)

        capture {
            val fingerprint = connector.observePin(candidate)
            val supplied = candidate.fingerprint
            // A fingerprint from the QR code must match the pin observed on the live connection,
            // compared in constant time. With no supplied fingerprint, the observed pin goes to
            // the user for approval instead.
            if (supplied != null && !SpkiPin.constantTimeEquals(supplied, fingerprint)) {
                throw SecurityException("QR fingerprint does not match the server certificate")
            }
            // The profile keeps the observed fingerprint, not the supplied one. A blank label
            // falls back to the host name.
            PendingTrust(
                label = label.trim().ifEmpty { candidate.host },
                profile = HostProfile(candidate.host, candidate.port, fingerprint, candidate.pairingCode),
            )
        }.onSuccess {
            if (generation == operationGeneration) {
                _state.value = _state.value.copy(stage = ConnectionStage.AWAITING_TRUST, pendingTrust = it)
            }
        }.onFailure { if (generation == operationGeneration) fail(it) }
    }

    fun rejectTrust() {
        // Invalidate any inspectHost continuation still suspended on the
        // network — otherwise it would resurrect AWAITING_TRUST a moment
        // after the user just canceled.
        ++operationGeneration
        _state.value = _state.value.copy(stage = ConnectionStage.IDLE, pendingTrust = null, error = null)
    }

    /** Saves the trusted host and returns its pairing code, or null when there is none or nothing to trust. */
    fun acceptTrust(): String? {
        // Bumped even when nothing is pending, so a still-running inspectHost cannot reopen
        // AWAITING_TRUST after this call.
        ++operationGeneration
        val pending = _state.value.pendingTrust ?: return null
        // The pairing code is handed back to the caller, not stored with the host.
        val pairingCode = pending.profile.pairingCode
        val host = SavedHost(idFactory(), pending.label, HostProfile(pending.profile.host, pending.profile.port, pending.profile.fingerprint))
        store.save(host)
        store.setActiveHost(host.id)
        // Without a pairing code the user must sign in with a password. With one, the stage
        // already shows authentication under way.
        _state.value = _state.value.copy(
            summaries = summaries(),
            activeHostId = host.id,
            stage = if (pairingCode == null) ConnectionStage.NEEDS_LOGIN else ConnectionStage.AUTHENTICATING,
            pendingTrust = null,
            snapshot = null,
            error = null,
        )
        return pairingCode
    }

    suspend fun login(password: String) {
        // The validation failures below are reported whatever the generation. Only the network
        // outcome is dropped once a newer operation has started.
        val generation = ++operationGeneration
        val host = activeSavedHost() ?: run {
            fail("Select a host first")
            return
        }
        if (password.isEmpty()) {
            fail("Enter the server password")
            return
        }

        _state.value = _state.value.copy(stage = ConnectionStage.AUTHENTICATING, error = null)

        capture {
            val api = connector.api(host.profile)
            val result = api.login(password)
            // The token is saved before the snapshot loads, so a snapshot failure still leaves the
            // new token stored while the stage falls back to NEEDS_LOGIN.
            val updated = host.copy(token = result.token, tokenId = result.tokenId)
            store.save(updated)
            loadSnapshot(updated, api)
        }.onSuccess { snapshot ->
            if (generation == operationGeneration) {
                // Caches this snapshot for the host and clears any earlier snapshot error for it.
                _state.value = _state.value.copy(
                    summaries = summaries(),
                    stage = ConnectionStage.CONNECTED,
                    snapshot = snapshot,
                    snapshotsByHost = _state.value.snapshotsByHost + (host.id to snapshot),
                    snapshotErrorsByHost = _state.value.snapshotErrorsByHost - host.id,
                    error = null,
                )
            }
        }.onFailure {
            if (generation == operationGeneration) {
                _state.value = _state.value.copy(
                    stage = ConnectionStage.NEEDS_LOGIN,
                    error = it.message ?: "Sign in failed",
                )
            }
        }
    }
}
