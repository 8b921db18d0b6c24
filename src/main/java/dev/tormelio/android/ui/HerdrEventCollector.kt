/*
 * Turns every live event into a queued snapshot refresh for the host. The event's contents are
 * ignored, and only the generation and host this collector was built with are passed on.
 */
package dev.tormelio.android.ui

import dev.tormelio.android.data.ws.HerdrEvent
import kotlinx.coroutines.flow.FlowCollector

class HerdrEventCollector(
    private val model: TormelioViewModel,
    private val generation: Long,
    private val hostId: String,
) : FlowCollector<HerdrEvent> {
    override suspend fun emit(value: HerdrEvent) {
        model.queueSnapshotRefresh(generation, hostId)
    }
}
