/*
 * Runs a topology mutation and reports any failure, using the fallback text when the error has no
 * message.
 */
package dev.tormelio.android.ui

suspend fun runTopologyMutation(
    model: TormelioViewModel,
    block: suspend () -> Result<Unit>,
    fallback: String,
) {
    block().exceptionOrNull()?.let { failure ->
        model.repository.reportError(failure.message ?: fallback)
    }
}
