/*
 * A single shared function object that maps each host summary to its id string.
 */
package dev.tormelio.android.ui

import dev.tormelio.android.data.repo.HostSummary

object HostIdGetter : (HostSummary) -> String {
    override fun invoke(host: HostSummary): String = host.id
}
