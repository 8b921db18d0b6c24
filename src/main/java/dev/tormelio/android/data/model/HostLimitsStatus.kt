/*
 * Four exclusive states for a host's limits: loading, an available document, a failure with
 * optional code, or unauthenticated.
 */
package dev.tormelio.android.data.model

sealed interface HostLimitsStatus {
    data object Loading : HostLimitsStatus
    data class Available(val document: LimitsDocument) : HostLimitsStatus

    data class Failed(val code: String?, val message: String) : HostLimitsStatus

    data object Unauthenticated : HostLimitsStatus
}
