/*
 * Connects the Compose screens to the repository and runs the work that outlives a single screen.
 * Three lifecycles are kept apart. Live events run on a socket job, limits and schedules are
 * polled in loops, and a terminal attachment is held open. Live events and the terminal also carry
 * a generation counter, so results that arrive from an older run are ignored. Voice input records
 * to a cache file that finishVoice sends to the host for transcription and types into the open
 * pane. Most other methods launch one repository call in viewModelScope; topology changes go
 * through mutate, and limit, automation and schedule changes go through report, which turns a
 * failure into a notice.
 */
package dev.tormelio.android.ui

import android.app.Application
import android.media.MediaRecorder
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.tormelio.android.data.api.UploadPart
import dev.tormelio.android.data.model.HostProfile
import dev.tormelio.android.data.model.LimitAutomationCreateRequest
import dev.tormelio.android.data.model.ScheduleCreateRequest
import dev.tormelio.android.data.notifications.AgentStatusNotifier
import dev.tormelio.android.data.notifications.NotificationSettings
import dev.tormelio.android.data.repo.ConnectionStage
import dev.tormelio.android.data.repo.TerminalConnection
import dev.tormelio.android.data.repo.TerminalOpenResult
import dev.tormelio.android.data.repo.TormelioRepository
import dev.tormelio.android.data.repo.TormelioState
import dev.tormelio.android.data.security.PinnedHostConnector
import dev.tormelio.android.data.store.HostStore
import dev.tormelio.android.data.update.AppUpdateManager
import dev.tormelio.android.data.ws.SendResult
import dev.tormelio.android.data.ws.SocketState
import java.io.File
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
    /**
     * Holds the one pending debounced refresh, so a newer event or stopLiveEvents can cancel it.
     */
    private var snapshotRefreshJob: Job? = null
    private val _liveState = MutableStateFlow(LiveUiState())
    val liveState: StateFlow<LiveUiState> = _liveState.asStateFlow()

    private var limitsJob: Job? = null
    private var schedulesJob: Job? = null

    /** Bumped on every terminal open; output and closes of an older one are dropped. */
    @Volatile
    var terminalGeneration: Long = 0L
        private set
    /**
     * Besides stage and size, it carries the generation that TerminalScreen compares each output
     * chunk against.
     */
    internal val _terminalState = MutableStateFlow(TerminalUiState())
    val terminalState: StateFlow<TerminalUiState> = _terminalState.asStateFlow()
    /**
     * Unlimited, so senders never suspend; chunks wait here until TerminalScreen reads them,
     * including ones it will discard.
     */
    val terminalOutputChannel = Channel<TerminalOutput>(Channel.UNLIMITED)
    /**
     * Set only after a successful open, and read by sendInput, resizeTerminal and leaveTerminal.
     */
    private var terminalConnection: TerminalConnection? = null
    private var terminalJob: Job? = null

    private val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice.asStateFlow()

    private var recorder: MediaRecorder? = null
    private val _voiceState = MutableStateFlow(VoiceUiState())
    val voiceState: StateFlow<VoiceUiState> = _voiceState.asStateFlow()

    init {
        // Collects for the whole life of the view model, handing each state to the collector
        // together with this view model.
        viewModelScope.launch { repository.state.collect(TormelioStateCollector(this@TormelioViewModel)) }
        // The host that was active when the app last ran is connected again at start.
        state.value.activeHostId?.let { hostId -> viewModelScope.launch { repository.connect(hostId) } }
    }

    fun onForeground() {
        statusNotifier.onForeground()
        // The loops start only on a connected host; otherwise foregrounding just informs the
        // notifier.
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
        // Calling again while the socket is running does nothing, and without an active host
        // nothing starts.
        if (liveJob?.isActive == true) return
        val hostId = state.value.activeHostId ?: return
        // Captured before launching, so a later stop or start that bumps the counter can be told
        // apart in finally.
        val generation = ++liveGeneration
        _liveState.value = LiveUiState(LiveStage.CONNECTING)
        liveJob = viewModelScope.launch {
            val socket = repository.openEvents()
            if (socket == null) {
                _liveState.value = LiveUiState(LiveStage.DISCONNECTED, "Could not subscribe to live events")
                return@launch
            }
            _liveState.value = LiveUiState(LiveStage.CONNECTED)
            // The job of this live-event coroutine, handed to the socket-state collector.
            val owner = coroutineContext.job
            try {
                launch { collectSocketState(socket, owner) }
                // Suspends until the event stream ends or the job is cancelled; finally then
                // always closes the socket.
                socket.events.collect(HerdrEventCollector(this@TormelioViewModel, generation, hostId))
            } finally {
                socket.close()
                // Only the newest run may report. If stopLiveEvents bumped the counter from 1 to
                // 2, the old run sees 1 and leaves the reset state alone.
                if (generation == liveGeneration) {
                    val detail = when (val ended = socket.state.value) {
                        is SocketState.Closed -> ended.reason
                        is SocketState.Failed -> ended.message
                        else -> null
                    }
                    _liveState.value = LiveUiState(LiveStage.DISCONNECTED, detail)
                }
            }
        }
    }

    fun stopLiveEvents() {
        // Bumped before cancelling, so the cancelled run's finally doesn't overwrite the reset
        // state with DISCONNECTED.
        liveGeneration++
        liveJob?.cancel()
        liveJob = null
        snapshotRefreshJob?.cancel()
        _liveState.value = LiveUiState()
    }

    /** Debounced: a newer event replaces the refresh that an older one queued. */
    fun queueSnapshotRefresh(generation: Long, hostId: String) {
        // Only the latest event's refresh survives; the delay and generation check happen in
        // refreshSnapshotAfterDelay.
        snapshotRefreshJob?.cancel()
        snapshotRefreshJob = viewModelScope.launch { refreshSnapshotAfterDelay(this@TormelioViewModel, generation, hostId) }
    }

    fun startLimitsAutoRefresh() {
        if (limitsJob?.isActive == true) return
        limitsJob = viewModelScope.launch {
            // Refreshes immediately, then once a minute until cancelled; unlike the manual
            // refreshLimits, it doesn't force.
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
            // Refreshes immediately, then every 15 seconds until stopSchedulesAutoRefresh cancels
            // it.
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
            // Only IllegalArgumentException is caught and reported; inspection runs only for a
            // link that parsed.
            HostProfile.fromTormelioUri(link.trim())
        } catch (e: IllegalArgumentException) {
            repository.reportError("Invalid pairing link: ${e.message}")
            return
        }
        viewModelScope.launch { repository.inspectHost(label, profile) }
    }

    fun addHostByAddress(host: String, port: String, label: String) {
        val profile = try {
            // A port that isn't a number throws into the same catch; "80a" is reported as "Invalid
            // host: port must be a number".
            HostProfile.manual(host.trim(), port.trim().toIntOrNull() ?: throw IllegalArgumentException("port must be a number"))
        } catch (e: IllegalArgumentException) {
            repository.reportError("Invalid host: ${e.message}")
            return
        }
        viewModelScope.launch { repository.inspectHost(label, profile) }
    }

    /** Saves the trusted host; a pairing code from its link signs in at once. */
    fun acceptTrust() {
        // A null result ends here with no sign-in; otherwise the code is used to pair.
        val pairingCode = repository.acceptTrust() ?: return
        viewModelScope.launch { repository.pair(pairingCode) }
    }

    fun rejectTrust() = repository.rejectTrust()

    fun login(password: String) {
        viewModelScope.launch { repository.login(password) }
    }

    /** Live events follow the active host, so they restart for the new one. */
    fun selectHost(hostId: String) {
        // Stopped before the switch, so no event from the old host can queue a refresh.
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

    fun createWorkspace(hostId: String, label: String, cwd: String) = mutate("Could not create the workspace") {
        repository.createWorkspace(hostId, label, cwd)
    }

    internal fun createTab(target: NewTabTarget, label: String, cwd: String) = mutate("Could not create the tab") {
        repository.createTab(target.hostId, target.workspaceId, label, cwd)
    }

    internal fun renameTopology(target: TopologyTarget, label: String) = mutate("Could not rename ${target.label}") {
        when (target) {
            is TopologyTarget.Workspace -> repository.renameWorkspace(target.hostId, target.id, label)
            is TopologyTarget.Tab -> repository.renameTab(target.hostId, target.id, label)
        }
    }

    internal fun closeTopology(target: TopologyTarget) = mutate("Could not close ${target.label}") {
        when (target) {
            is TopologyTarget.Workspace -> repository.deleteWorkspace(target.hostId, target.id)
            is TopologyTarget.Tab -> repository.deleteTab(target.hostId, target.id)
        }
    }

    fun focusWorkspace(hostId: String, workspaceId: String) = mutate("Could not focus the workspace") {
        repository.focusWorkspace(hostId, workspaceId)
    }

    fun focusTab(hostId: String, tabId: String) = mutate("Could not focus the tab") {
        repository.focusTab(hostId, tabId)
    }

    /**
     * Launches each topology change through runTopologyMutation, with the text to show if it
     * fails.
     */
    private fun mutate(fallback: String, block: suspend () -> Result<Unit>) {
        viewModelScope.launch { runTopologyMutation(this@TormelioViewModel, block, fallback) }
    }

    /** Attaches the pane with the viewport's size; output and closes are tagged with a new generation. */
    fun openPane(hostId: String, paneId: String, takeover: Boolean = false) {
        // Any previous attachment is closed first, so only one terminal job and connection exist
        // at a time.
        closeTerminalInternal()
        val generation = ++terminalGeneration
        // Read before the state is replaced, so the attach uses the size resizeTerminal last
        // stored. The other fields, including uploaded files and detail, go back to their
        // defaults.
        val size = _terminalState.value
        _terminalState.value = TerminalUiState(paneId, TerminalStage.CONNECTING, cols = size.cols, rows = size.rows, generation = generation)
        terminalJob = viewModelScope.launch {
            // A pane on another host connects that host first, stopping live events for the old
            // one.
            if (state.value.activeHostId != hostId) {
                stopLiveEvents()
                repository.connect(hostId)
            }
            when (val result = repository.openTerminal(paneId, size.cols, size.rows, takeover)) {
                is TerminalOpenResult.Opened -> {
                    terminalConnection = result.connection
                    // Copies the current value rather than the one built above, so a resize made
                    // while connecting is kept.
                    _terminalState.value = _terminalState.value.copy(stage = TerminalStage.ACTIVE)
                    // Frames are read in a child coroutine while this one waits for the close, so
                    // terminalJob stays active for the attachment's whole life.
                    launch { collectTerminalFrames(result.connection, this@TormelioViewModel, generation, paneId) }
                    collectTerminalClosed(result.connection, generation, this@TormelioViewModel, paneId)
                }
                is TerminalOpenResult.Busy ->
                    _terminalState.value = _terminalState.value.copy(stage = TerminalStage.BUSY, detail = "The pane is open on another device")
                is TerminalOpenResult.Failed ->
                    _terminalState.value = _terminalState.value.copy(stage = TerminalStage.ERROR, detail = result.message)
            }
        }
    }

    /** Sends typed bytes to the open pane; nothing is sent without one. */
    fun sendInput(bytes: ByteArray): SendResult {
        // Returns CLOSED while no pane is attached, including while an open is still connecting.
        val connection = terminalConnection ?: return SendResult.CLOSED
        return connection.socket.inputBytes(connection.attachment.terminal.paneId, bytes)
    }

    /** Keeps the viewport's size, and tells the open pane when it changed. */
    fun resizeTerminal(cols: Int, rows: Int) {
        val current = _terminalState.value
        // A repeated size changes nothing. A new size is stored even with no connection, so the
        // next openPane attaches with it.
        if (current.cols == cols && current.rows == rows) return
        _terminalState.value = current.copy(cols = cols, rows = rows)
        terminalConnection?.let { it.socket.resize(it.attachment.terminal.paneId, cols, rows) }
    }

    /** Leaving the terminal screen detaches the pane, then closes the connection. */
    fun leaveTerminal() {
        // With no connection there is nothing to detach, and only the job, possibly still opening,
        // is cancelled. Otherwise a failed detach is ignored and the close still happens.
        val connection = terminalConnection ?: return closeTerminalInternal()
        viewModelScope.launch {
            runCatching { connection.socket.detach(connection.attachment.terminal.paneId) }
            closeTerminalInternal()
        }
    }

    fun uploadFiles(files: List<UploadPart>) {
        // Uploads go to the active host; without one, nothing happens.
        val hostId = state.value.activeHostId ?: return
        viewModelScope.launch {
            repository.uploadFiles(hostId, files)
                .onSuccess { _terminalState.value = _terminalState.value.copy(uploadedFiles = it, detail = null) }
                .onFailure { _terminalState.value = _terminalState.value.copy(detail = "Upload failed: ${it.message}") }
        }
    }

    fun refreshCapabilities() {
        viewModelScope.launch { repository.refreshCapabilities() }
    }

    fun startVoice() {
        // A fixed name, so each recording overwrites the last one.
        val file = File(getApplication<Application>().cacheDir, "voice-input.m4a")
        recorder = try {
            @Suppress("DEPRECATION")
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(getApplication()) else MediaRecorder()).apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setOutputFile(file.absolutePath)
                prepare()
                start()
            }
        } catch (e: Exception) {
            // Any exception while configuring or starting ends in ERROR, and recorder is not
            // replaced.
            _voiceState.value = VoiceUiState(VoiceStage.ERROR, "Could not record: ${e.message}")
            return
        }
        _voiceState.value = VoiceUiState(VoiceStage.RECORDING)
    }

    /** Stops recording, has the host transcribe it and types the text into the open pane. */
    fun finishVoice() {
        val active = recorder ?: return
        // Cleared at once, so a second tap on stop returns early.
        recorder = null
        val file = File(getApplication<Application>().cacheDir, "voice-input.m4a")
        val hostId = state.value.activeHostId ?: return
        _voiceState.value = VoiceUiState(VoiceStage.TRANSCRIBING)
        viewModelScope.launch {
            // Stopping, releasing and reading the file share one runCatching, so a failure in any
            // of them skips transcription and lands in onFailure.
            val audio = runCatching { active.stop(); active.release(); file.readBytes() }
            // getOrThrow turns a failed transcription result into a failure of the whole chain.
            audio.mapCatching { repository.transcribeVoice(hostId, it, file.name, "audio/mp4").getOrThrow() }
                .onSuccess { text ->
                    _voiceState.value = if (sendInput(text.toByteArray()) == SendResult.QUEUED) VoiceUiState()
                    else VoiceUiState(VoiceStage.ERROR, "The pane is not open")
                }
                .onFailure { _voiceState.value = VoiceUiState(VoiceStage.ERROR, it.message ?: "Voice input failed") }
        }
    }

    fun refreshLimits() {
        // Forces a fresh read, unlike the periodic loop.
        viewModelScope.launch { repository.refreshLimits(force = true) }
    }

    fun refreshAutomations() {
        viewModelScope.launch { repository.refreshAutomations() }
    }

    fun createAutomation(hostId: String, request: LimitAutomationCreateRequest) = report { repository.createAutomation(hostId, request) }

    fun setAutomationEnabled(hostId: String, id: String, enabled: Boolean) = report { repository.updateAutomation(hostId, id, enabled) }

    fun deleteAutomation(hostId: String, id: String) = report { repository.deleteAutomation(hostId, id) }

    fun refreshSchedules() {
        viewModelScope.launch { repository.refreshSchedules() }
    }

    fun createSchedule(hostId: String, request: ScheduleCreateRequest) = report { repository.createSchedule(hostId, request) }

    fun cancelSchedule(hostId: String, id: String) = report { repository.cancelSchedule(hostId, id) }

    fun checkForUpdate() {
        viewModelScope.launch { updateManager.check() }
    }

    fun downloadUpdate() {
        viewModelScope.launch { updateManager.download() }
    }

    fun clearNotice() {
        _notice.value = null
    }

    /** A failed limits, automation or schedule change is shown as a notice on its screen. */
    private fun report(block: suspend () -> Result<*>) {
        // Cleared on each attempt and set again only on failure, so a stale notice doesn't outlive
        // a later success.
        _notice.value = null
        viewModelScope.launch { block().onFailure { _notice.value = it.message ?: "The server refused the change" } }
    }

    /** Stops reading the current terminal and closes its socket. */
    fun closeTerminalInternal() {
        // The job is cancelled before the connection is closed, so collectors stop before the
        // socket goes away.
        terminalJob?.cancel()
        terminalJob = null
        terminalConnection?.close()
        terminalConnection = null
    }

    override fun onCleared() {
        // Releases an active recorder without stopping it.
        recorder?.release()
        stopLiveEvents()
        closeTerminalInternal()
    }
}
