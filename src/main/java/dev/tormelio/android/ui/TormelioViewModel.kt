package dev.tormelio.android.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.tormelio.android.data.model.HostProfile
import dev.tormelio.android.data.notifications.AgentStatusNotifier
import dev.tormelio.android.data.notifications.NotificationSettings
import dev.tormelio.android.data.repo.ConnectionStage
import dev.tormelio.android.data.repo.TerminalConnection
import dev.tormelio.android.data.repo.TormelioRepository
import dev.tormelio.android.data.repo.TormelioState
import dev.tormelio.android.data.security.PinnedHostConnector
import dev.tormelio.android.data.store.HostStore
import dev.tormelio.android.data.update.AppUpdateManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

/** Limits are re-read every minute while a host is connected. */
private const val LIMITS_REFRESH_MILLIS = 60_000L

/** Schedules are re-read every 15 s while a host is connected, so a run shows soon after. */
private const val SCHEDULES_REFRESH_MILLIS = 15_000L

/**
 * Holds the app's real parts (store, pinned connector, repository, notifier, updater) and the
 * loops that run while a host is connected: live events, limits and schedules auto refresh.
 */
class TormelioViewModel(application: Application) : AndroidViewModel(application) {
    val repository = TormelioRepository(HostStore(application), PinnedHostConnector())
    val state: StateFlow<TormelioState> = repository.state
    val statusNotifier = AgentStatusNotifier(application)
    val notificationSettings: StateFlow<NotificationSettings> = statusNotifier.settings
    val updateManager = AppUpdateManager(application)

    /** Bumped on every start and stop of live events; a refresh queued under an older one is dropped. */
    @Volatile
    var liveGeneration: Long = 0L
        private set
    private var liveJob: Job? = null
    private var snapshotRefreshJob: Job? = null
    private val _liveState = MutableStateFlow(LiveUiState())
    val liveState: StateFlow<LiveUiState> = _liveState.asStateFlow()

    private var limitsJob: Job? = null
    private var schedulesJob: Job? = null

    /** Bumped on every terminal open; output and closes of an older one are dropped. */
    @Volatile
    var terminalGeneration: Long = 0L
        private set
    internal val _terminalState = MutableStateFlow(TerminalUiState())
    val terminalState: StateFlow<TerminalUiState> = _terminalState.asStateFlow()
    val terminalOutputChannel = Channel<TerminalOutput>(Channel.UNLIMITED)
    private var terminalConnection: TerminalConnection? = null
    private var terminalJob: Job? = null

    init {
        viewModelScope.launch { repository.state.collect(TormelioStateCollector(this@TormelioViewModel)) }
    }

    fun onForeground() {
        statusNotifier.onForeground()
        if (state.value.stage == ConnectionStage.CONNECTED) {
            startLiveEvents()
            startLimitsAutoRefresh()
            startSchedulesAutoRefresh()
        }
    }

    /** Live events go on in the background, so status notifications still come. */
    fun onBackground() {
        statusNotifier.onBackground()
        stopLimitsAutoRefresh()
        stopSchedulesAutoRefresh()
    }

    fun startLiveEvents() {
        if (liveJob?.isActive == true) return
        val hostId = state.value.activeHostId ?: return
        val generation = ++liveGeneration
        _liveState.value = LiveUiState(LiveStage.CONNECTING)
        liveJob = viewModelScope.launch {
            val socket = repository.openEvents()
            if (socket == null) {
                _liveState.value = LiveUiState(LiveStage.DISCONNECTED, "Could not subscribe to live events")
                return@launch
            }
            _liveState.value = LiveUiState(LiveStage.CONNECTED)
            val owner = coroutineContext.job
            try {
                launch { collectSocketState(socket, owner) }
                socket.events.collect(HerdrEventCollector(this@TormelioViewModel, generation, hostId))
            } finally {
                socket.close()
                if (generation == liveGeneration) {
                    _liveState.value = LiveUiState(LiveStage.DISCONNECTED, socket.state.value.toString())
                }
            }
        }
    }

    fun stopLiveEvents() {
        liveGeneration++
        liveJob?.cancel()
        liveJob = null
        snapshotRefreshJob?.cancel()
        _liveState.value = LiveUiState()
    }

    /** Debounced: a newer event replaces the refresh that an older one queued. */
    fun queueSnapshotRefresh(generation: Long, hostId: String) {
        snapshotRefreshJob?.cancel()
        snapshotRefreshJob = viewModelScope.launch { refreshSnapshotAfterDelay(this@TormelioViewModel, generation, hostId) }
    }

    fun startLimitsAutoRefresh() {
        if (limitsJob?.isActive == true) return
        limitsJob = viewModelScope.launch {
            while (true) {
                repository.refreshLimits(force = false)
                delay(LIMITS_REFRESH_MILLIS)
            }
        }
    }

    fun stopLimitsAutoRefresh() {
        limitsJob?.cancel()
        limitsJob = null
    }

    fun startSchedulesAutoRefresh() {
        if (schedulesJob?.isActive == true) return
        schedulesJob = viewModelScope.launch {
            while (true) {
                repository.refreshSchedules()
                delay(SCHEDULES_REFRESH_MILLIS)
            }
        }
    }

    fun stopSchedulesAutoRefresh() {
        schedulesJob?.cancel()
        schedulesJob = null
    }

    /** A link that does not parse is reported on the status banner. */
    fun addHostByLink(label: String, link: String) {
        val profile = try {
            HostProfile.fromTormelioUri(link.trim())
        } catch (e: IllegalArgumentException) {
            repository.reportError("Invalid pairing link: ${e.message}")
            return
        }
        viewModelScope.launch { repository.inspectHost(label, profile) }
    }

    fun addHostByAddress(host: String, port: String, label: String) {
        val profile = try {
            HostProfile.manual(host.trim(), port.trim().toIntOrNull() ?: throw IllegalArgumentException("port must be a number"))
        } catch (e: IllegalArgumentException) {
            repository.reportError("Invalid host: ${e.message}")
            return
        }
        viewModelScope.launch { repository.inspectHost(label, profile) }
    }

    /** Saves the trusted host; a pairing code from its link signs in at once. */
    fun acceptTrust() {
        val pairingCode = repository.acceptTrust() ?: return
        viewModelScope.launch { repository.pair(pairingCode) }
    }

    fun rejectTrust() = repository.rejectTrust()

    fun login(password: String) {
        viewModelScope.launch { repository.login(password) }
    }

    /** Live events follow the active host, so they restart for the new one. */
    fun selectHost(hostId: String) {
        stopLiveEvents()
        viewModelScope.launch { repository.connect(hostId) }
    }

    fun refreshAll() {
        viewModelScope.launch { repository.refreshAll() }
    }

    fun disconnect() = repository.disconnect()

    fun logout() = repository.logout()

    fun removeHost(hostId: String) {
        statusNotifier.forgetHost(hostId)
        repository.removeHost(hostId)
    }

    fun revokeAndRemoveHost(hostId: String) {
        statusNotifier.forgetHost(hostId)
        viewModelScope.launch { repository.revokeAndRemoveHost(hostId) }
    }

    fun clearError() = repository.clearError()

    /** Stops reading the current terminal and closes its socket. */
    fun closeTerminalInternal() {
        terminalJob?.cancel()
        terminalJob = null
        terminalConnection?.close()
        terminalConnection = null
    }

    override fun onCleared() {
        stopLiveEvents()
        closeTerminalInternal()
    }
}
