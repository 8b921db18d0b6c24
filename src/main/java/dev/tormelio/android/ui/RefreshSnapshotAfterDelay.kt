package dev.tormelio.android.ui

import dev.tormelio.android.data.repo.ConnectionStage
import kotlinx.coroutines.delay

suspend fun refreshSnapshotAfterDelay(
    model: TormelioViewModel,
    generation: Long,
    hostId: String,
) {
    // Short pause so a burst of events leads to a single refresh
    delay(180L)
    // After the pause, refresh only if the live generation, host and connection are unchanged.
    if (generation == model.liveGeneration &&
        model.state.value.activeHostId == hostId &&
        model.state.value.stage == ConnectionStage.CONNECTED
    ) {
        model.repository.refreshAll()
    }
}
