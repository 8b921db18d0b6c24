package dev.tormelio.android.data.repo

import dev.tormelio.android.data.api.TormelioApi
import dev.tormelio.android.data.model.SessionSnapshot
import dev.tormelio.android.data.security.HostConnector
import dev.tormelio.android.data.store.HostStore
import dev.tormelio.android.data.store.SavedHost
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The single orchestrator the UI talks to. Connection flow:
 *
 *   1. [connectHost] — parse pairing link, discover capabilities, persist profile.
 *   2. [pair] — start server enrollment and await storage manager approval.
 *   3. [login] — when a host already has a token, restore that host's session.
 *   4. [refresh] — periodically (and on save) pull a fresh [SessionSnapshot].
 *   5. [setPlaneEnabled] — call the write API and reflect the result.
 *
 * Host profile is persisted encrypted; paused local state is cached encrypted per host.
 * Auth tokens are per host and never hardened into app-global state.
 *
 * All slice methods run on [Dispatchers.IO] and return [Result] so the
 * ViewModel can map them straight onto UI state without try/catch noise.
 */
class TormelioRepository(
    private val store: HostStore,
    internal val connector: HostConnector,
) {

    private val _state = MutableStateFlow(
        TormelioState(hosts = emptyList(), activeHostId = null)
    )
    /** Observable UI state. The ViewModel re-emits this to Compose. */
    val state: StateFlow<TormelioState> = _state

    /** Monotonic marker for user-visible connection resources (SSE, login, sync). */
    private var operationGeneration: Long = 0L

    /** Disconnect the current session but leave any saved per-host session intact. */
    fun disconnect() {
        operationGeneration++
        val activeId = _state.value.activeHostId
        // Only the active host's cached snapshot and error are dropped; other hosts keep theirs.
        // With no active host both maps are left unchanged.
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
        operationGeneration++
        val host = activeSavedHost() ?: return
        // Token and expiry are cleared together, but the profile stays saved, so the host remains
        // listed and can log in again.
        store.save(host.copy(token = null, tokenExpiresAt = null))
        // Summaries are rebuilt after the save so this host no longer shows a token.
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
        operationGeneration++
        store.remove(id)
        // The store's active host is read after removal, so it may now be a different host or
        // null. With none left, stage resets to IDLE; otherwise the stage is kept and the snapshot
        // comes from that host's cache, or null if none is cached.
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
     * Tell the Worker to revoke this device credential first, then forget locally.
     * Revocation is best-effort: an unreachable host must not trap the user with local data.
     */
    suspend fun revokeAndRemoveHost(id: String) {
        // Loaded before removal because the token is needed for the remote revoke.
        val host = store.load().firstOrNull { it.id == id }
        host?.token?.let { token ->
            runCatching { connector.api(host.profile).revokeSelf(token) }
        }
        // Any revoke failure is swallowed, so local removal always runs. A host without a token
        // skips the remote call entirely.
        removeHost(id)
    }

    fun clearError() {
        // Only the message is cleared; the ERROR stage stays until another action changes it.
        _state.value = _state.value.copy(error = null)
    }

    /** Surfaces a UI-side error (e.g. a malformed "Add by URL" input) on the status banner. */
    fun reportError(message: String) {
        fail(message)
    }

    /** Fetch and parse a fresh [SessionSnapshot] for [host]. */
    internal suspend fun loadSnapshot(
        host: SavedHost,
        api: TormelioApi,
        token: String = requireNotNull(host.token),
    ): SessionSnapshot = SessionSnapshot.parse(api.snapshot(token))

    private fun activeSavedHost(): SavedHost? =
        store.load().firstOrNull { it.id == _state.value.activeHostId }

    /**
     * The last field records only whether a token is saved, never the token itself.
     */
    private fun summaries(): List<HostSummary> =
        store.load().map { HostSummary(it.id, it.label, it.profile, it.token != null) }

    /** Map exceptions to Result without swallowing cancellation. */
    private suspend inline fun <T> capture(crossinline block: suspend () -> T): Result<T> =
        try { Result.success(block()) } catch (e: CancellationException) { throw e } catch (t: Throwable) { Result.failure(t) }

    private fun fail(error: Throwable) {
        // Exceptions without a message still produce a banner text.
        fail(error.message ?: "Connection failed")
    }

    private fun fail(message: String) {
        _state.value = _state.value.copy(stage = ConnectionStage.ERROR, error = message)
    }

}
