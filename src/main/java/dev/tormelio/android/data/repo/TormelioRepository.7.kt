package dev.tormelio.android.data.repo

import dev.tormelio.android.data.api.TormelioApi
import dev.tormelio.android.data.model.LimitAutomationRule
import dev.tormelio.android.data.security.HostConnector
import dev.tormelio.android.data.store.HostStore
import dev.tormelio.android.data.store.SavedHost
import dev.tormelio.android.data.ws.AttachResult
import dev.tormelio.android.data.ws.TormelioSocket
import java.util.concurrent.CancellationException

class TormelioRepository(
    private val store: HostStore,
    internal val connector: HostConnector,
) {
    // Runs [block] against the API of the saved host [hostId] with its token and
    // refreshes everything when it succeeds.
    private suspend fun mutateTopology(
        hostId: String,
        authMessage: String,
        block: suspend TormelioApi.(token: String) -> Unit,
    ): Result<Unit> {
        // An unknown hostId fails with IllegalArgumentException; a host without a token fails with
        // IllegalStateException carrying authMessage.
        val saved = store.load().firstOrNull { it.id == hostId }
            ?: return Result.failure(IllegalArgumentException("Server not found"))
        val token = saved.token
            ?: return Result.failure(IllegalStateException(authMessage))
        val result = capture { connector.api(saved.profile).block(token) }
        // Only a successful block triggers the refresh; a failure is returned as is.
        if (result.isSuccess) refreshAll()
        return result
    }

    /** Delete one automation on the chosen host. */
    suspend fun deleteAutomation(hostId: String, id: String): Result<LimitAutomationRule> {
        val saved = store.load().firstOrNull { it.id == hostId }
            ?: return Result.failure(IllegalArgumentException("Server not found"))
        val token = saved.token
            ?: return Result.failure(IllegalStateException("Sign in before configuring automations"))
        val result = capture { connector.api(saved.profile).deleteAutomation(token, id) }
        // Only automations are refreshed here, not every view.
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
        val host = activeSavedHost() ?: return TerminalOpenResult.Failed("Select a host first")
        val tok = host.token ?: return TerminalOpenResult.Failed("Sign in before opening a terminal")
        // Declared outside the try so both catches can close a socket that opened but then failed
        // to attach.
        var socket: TormelioSocket? = null
        return try {
            socket = connector.openSocket(host.profile, tok)
            when (val r = socket.attach(paneId, cols, rows, takeover)) {
                is AttachResult.Attached -> TerminalOpenResult.Opened(TerminalConnection(socket, r))
                is AttachResult.Busy -> {
                    // Cleared after closing so a catch reached later cannot close it a second
                    // time.
                    socket.close(); socket = null
                    TerminalOpenResult.Busy(r.paneId, r.observable)
                }
            }
        } catch (e: CancellationException) {
            // Close the half-open socket but rethrow, so coroutine cancellation propagates instead
            // of becoming Failed. This catch must come before the Throwable one.
            socket?.close(); throw e
        } catch (t: Throwable) {
            socket?.close()
            TerminalOpenResult.Failed(t.message ?: "Could not open terminal")
        }
    }

    /** Connect + subscribe to the live event stream of the active host.
     *  Returns null when there is no signed-in host or when connecting or
     *  subscribing fails. */
    suspend fun openEvents(): TormelioSocket? {
        val host = activeSavedHost() ?: return null
        val tok = host.token ?: return null
        var socket: TormelioSocket? = null
        return try {
            socket = connector.openSocket(host.profile, tok)
            socket.subscribeEvents()
            socket
        } catch (e: CancellationException) {
            // As in openTerminal, cancellation closes the socket and is rethrown, never turned
            // into null.
            socket?.close(); throw e
        } catch (t: Throwable) {
            // Any other failure closes the socket, if one was opened, and is reported as null.
            socket?.close(); null
        }
    }
}
