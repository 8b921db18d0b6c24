/*
 * Binds a host and a pane id into a no-argument callback that forwards both to onOpenPane.
 */
package dev.tormelio.android.ui

import dev.tormelio.android.data.repo.HostSummary

class OpenPaneAction(
    private val onOpenPane: (String, String) -> Unit,
    private val host: HostSummary,
    private val paneId: String,
) : () -> Unit {
    /**
     * host.id is read when the callback is invoked and passed first, with paneId second.
     */
    override fun invoke() = onOpenPane(host.id, paneId)
}
