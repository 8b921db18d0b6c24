/*
 * Fetches limit automation rules from every saved host concurrently and returns one host-result
 * pair per input host, in input order.
 */
package dev.tormelio.android.data.repo

import dev.tormelio.android.data.model.LimitAutomationRule
import dev.tormelio.android.data.store.SavedHost
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.supervisorScope

suspend fun TormelioRepository.refreshAutomationsResults(
    hosts: List<SavedHost>
): List<Pair<SavedHost, Result<List<LimitAutomationRule>>>> = supervisorScope {
    hosts.map { host ->
        async {
            val token = host.token
            // A host without a token still appears in the output, paired with a sign-in failure,
            // and no request is sent for it.
            host to if (token == null) {
                Result.failure(IllegalStateException("Sign in to configure automations"))
            } else {
                capture {
                    connector.api(host.profile).automations(token)
                }
            }
        }
    }.awaitAll()
}
