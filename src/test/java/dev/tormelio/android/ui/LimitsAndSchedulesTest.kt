/*
 * Robolectric tests of the usage-limits, automations and schedules screens, each run on a freshly
 * paired Connected app. The last test builds its own repository over the same store to show that
 * limits and schedules are fetched per host and that one host's failure or missing token does not
 * hide the others.
 */
package dev.tormelio.android.ui

import dev.tormelio.android.data.model.HostLimitsStatus
import dev.tormelio.android.data.model.HostProfile
import dev.tormelio.android.data.repo.TormelioRepository
import dev.tormelio.android.data.security.PinnedHostConnector
import dev.tormelio.android.data.store.HostStore
import dev.tormelio.android.data.store.SavedHost
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class LimitsAndSchedulesTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own server stub and app.
     */
    private val app = Connected()
    private val screen = app.screen

    @After fun stop() = app.close()

    @Test fun limitsShowEachAgentsWindowsAndRefreshOnDemand() {
        screen.tap("Limits")
        // Each limits row names agent, provider and account, joined by " · ".
        assertTrue(screen.waitFor("claude · stub-provider · acct-claude"))
        assertTrue(screen.has("5h: 100% left, 0% used"))
        screen.tap("Agents")
        screen.tap("claude")
        assertTrue(screen.waitFor("$ "))
        screen.type("Input", "abcde")
        screen.tap("Send")
        // The echoed prompt shows the input reached the claude pane before limits are refreshed.
        assertTrue(screen.waitFor("$ abcde"))
        screen.back()
        screen.tap("Limits")
        screen.tap("Refresh")
        // After that input the stub reports 5% used, and only a forced Refresh shows it.
        assertTrue(screen.waitFor("5h: 95% left, 5% used"))
        assertTrue(screen.has("Last refresh"))
    }

    @Test fun automationsAreCreatedSwitchedAndDeleted() {
        screen.tap("Limits")
        screen.tap("Create automation")
        // Creating with empty fields shows the required-fields error and adds nothing.
        assertTrue(screen.waitFor("agent and command are required"))
        screen.type("Agent", "claude")
        screen.type("Command", "/compact")
        screen.type("Provider (optional)", "stub-provider")
        screen.tap("Create automation")
        assertTrue(screen.waitFor("claude → /compact"))
        assertTrue(screen.has("stub-provider · enabled"))
        screen.tap("Disable")
        assertTrue(screen.waitFor("stub-provider · disabled"))
        screen.tap("Delete")
        assertTrue(screen.waitUntil { !screen.has("claude → /compact") })
    }

    @Test fun scheduledCommandRunsInItsPaneAndCanBeCancelled() {
        screen.tap("Schedules")
        assertTrue(screen.waitFor("Schedule"))
        screen.tap("p2")
        screen.type("Command", "make test")
        // Schedules the command one second ahead, and the pause lets that time pass before
        // refreshing.
        screen.type("At (ISO-8601)", Instant.now().plusSeconds(1).toString())
        screen.tap("Schedule")
        assertTrue(screen.waitFor("Pane p2 at"))
        assertTrue(screen.has("make test + Enter"))
        screen.pause(1500)
        screen.tap("Refresh")
        // One attempt was made and the action is marked done.
        assertTrue(screen.waitFor("Status: done, attempts 1, ran"))

        screen.type("Command", "later")
        screen.type("At (ISO-8601)", "not a time")
        screen.tap("Schedule")
        // A bad time is refused, and the check below shows the action list still has one entry.
        assertTrue(screen.waitFor("execute_at must be an ISO-8601 instant"))
        assertEquals(1, app.viewModel.repository.schedulesState.value.hosts.single().actions.size)
        screen.type("At (ISO-8601)", Instant.now().plusSeconds(3600).toString())
        screen.tap("Schedule")
        // An hour ahead stays pending long enough to be cancelled.
        assertTrue(screen.waitFor("Status: pending"))
        screen.tap("Cancel")
        assertTrue(screen.waitFor("Status: cancelled"))
    }

    @Test fun eachHostKeepsItsOwnLimitsOutcome() = runBlocking {
        val store = HostStore(screen.activity)
        val good = store.load().single()
        // Port 1 on localhost has nothing listening, so this host's request fails. The second host
        // has no token.
        store.save(SavedHost("down", "down", HostProfile("127.0.0.1", 1, good.profile.fingerprint), token = "t"))
        store.save(SavedHost("tokenless", "tokenless", good.profile))
        val repository = TormelioRepository(store, PinnedHostConnector())
        // force = true refreshes limits for every saved host, and each outcome is kept under its
        // host id.
        repository.refreshLimits(force = true)
        val statuses = repository.limitsState.value.hosts.associate { it.hostId to it.status }
        assertTrue(statuses.getValue(good.id) is HostLimitsStatus.Available)
        assertTrue(statuses.getValue("down") is HostLimitsStatus.Failed)
        assertEquals(HostLimitsStatus.Unauthenticated, statuses.getValue("tokenless"))
        repository.refreshSchedules()
        // The tokenless host gets a sign-in error for schedules instead of a request.
        assertEquals("Sign in to view schedules", repository.schedulesState.value.hosts.first { it.hostId == "tokenless" }.error)
    }
}
