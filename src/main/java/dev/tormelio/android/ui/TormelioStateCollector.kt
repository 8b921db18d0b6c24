/*
 * Reacts to each repository state by first handing it to the status notifier. It then starts live
 * events and the limits and schedules auto-refresh while connected, and stops all three on idle,
 * needs-login or error.
 */
package dev.tormelio.android.ui

import dev.tormelio.android.data.repo.ConnectionStage
import dev.tormelio.android.data.repo.TormelioState
import kotlinx.coroutines.flow.FlowCollector

class TormelioStateCollector(
    private val model: TormelioViewModel,
) : FlowCollector<TormelioState> {
    override suspend fun emit(value: TormelioState) {
        model.statusNotifier.observe(value)
        if (value.stage == ConnectionStage.CONNECTED) {
            model.startLiveEvents()
            model.startLimitsAutoRefresh()
            model.startSchedulesAutoRefresh()
        } else if (setOf(ConnectionStage.IDLE, ConnectionStage.NEEDS_LOGIN, ConnectionStage.ERROR).contains(value.stage)) {
            model.stopLiveEvents()
            model.stopLimitsAutoRefresh()
            model.stopSchedulesAutoRefresh()
        }
    }
}
