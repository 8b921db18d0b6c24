/*
 * Robolectric tests of the spaces and agents views against a connected app. Workspace and tab
 * actions change the server's topology, and an agent opens its pane in the terminal. Server events
 * refresh the snapshot until the socket ends, stale queued refreshes are dropped, and a closed
 * socket cancels the coroutine that collects its state.
 */
package dev.tormelio.android.ui

import dev.tormelio.android.data.security.PinnedHostConnector
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SpacesTest {
    private val app = Connected()
    private val screen = app.screen

    @After fun stop() = app.close()

    private fun tabs() = app.viewModel.state.value.snapshot!!.tabs

    @Test fun spacesShowTopologyAndChangeIt() {
        assertTrue(screen.has("● claude"))
        assertTrue(screen.has("claude · working"))
        assertTrue(screen.has("codex · idle"))

        screen.tap("New workspace")
        screen.type("Label", "api")
        screen.type("Folder", "/srv/api")
        screen.tap("Save")
        assertTrue(screen.waitFor("api"))
        screen.tap("Rename")
        screen.type("Label", "logs")
        screen.tap("Save")
        assertTrue(screen.waitUntil { tabs().any { it.name == "logs" } })
        screen.tap("Focus")
        assertTrue(screen.waitFor("● logs"))
        screen.tap("Close")
        screen.tap("Close it")
        assertTrue(screen.waitUntil { tabs().none { it.name == "logs" } })

        // A tab id the server does not know brings the server's not-found message onto the screen.
        app.viewModel.closeTopology(TopologyTarget.Tab(app.hostId, "w1", "gone", "gone"))
        assertTrue(screen.waitFor("No such tab"))
        // A failing mutation stores the message it was given as the state's error.
        runBlocking { runTopologyMutation(app.viewModel, { Result.failure(RuntimeException()) }, "Could not close gone") }
        assertEquals("Could not close gone", app.viewModel.state.value.error)
    }

    @Test fun agentsListTheirStatusAndOpenTheirPane() {
        screen.tap("Agents")
        assertTrue(screen.has("tormelio / editor"))
        assertTrue(screen.has("Status: working"))
        screen.tap("claude")
        assertTrue(screen.waitUntil { app.viewModel.terminalState.value.stage == TerminalStage.ACTIVE })
        assertEquals("p1", app.viewModel.terminalState.value.paneId)
    }

    @Test fun serverEventsRefreshTheSnapshotUntilTheSocketEnds() {
        app.server.setAgentStatus("p1", "blocked")
        assertTrue(screen.waitFor("claude · blocked"))
        app.server.shutdown()
        // Shutting the server down closes the event socket, which the live state reports as
        // DISCONNECTED.
        assertTrue(screen.waitUntil { app.viewModel.liveState.value.stage == LiveStage.DISCONNECTED })
    }

    @Test fun queuedRefreshesOfAnOlderGenerationOrAnotherHostAreDropped() {
        val requests = { app.server.server.requestCount }
        val before = requests()
        // Worked case: a refresh one generation behind and one for another host send nothing
        // within 500 ms. Two refreshes for the current generation and host then add exactly one
        // request, so duplicates are merged.
        app.viewModel.queueSnapshotRefresh(app.viewModel.liveGeneration - 1, app.hostId)
        app.viewModel.queueSnapshotRefresh(app.viewModel.liveGeneration, "other-host")
        // Pausing gives any wrongly queued request time to reach the server before the count is
        // compared.
        screen.pause(500)
        assertEquals(before, requests())
        app.viewModel.queueSnapshotRefresh(app.viewModel.liveGeneration, app.hostId)
        app.viewModel.queueSnapshotRefresh(app.viewModel.liveGeneration, app.hostId)
        assertTrue(screen.waitUntil { requests() > before })
        screen.pause(500)
        assertEquals(before + 1, requests())
    }

    @Test fun socketStateEndsItsOwnerWhenTheSocketCloses() = runBlocking {
        val saved = app.viewModel.state.value.activeHost!!.profile
        // The saved token opens a second socket, separate from the app's own connection.
        val token = dev.tormelio.android.data.store.HostStore(screen.activity).load().single().token!!
        val socket = PinnedHostConnector().openSocket(saved, token)
        // The launched job itself is passed in as the owner, so closing the socket must leave that
        // job cancelled.
        val job = launch { collectSocketState(socket, coroutineContext.job) }
        socket.close()
        job.join()
        assertTrue(job.isCancelled)
    }
}
