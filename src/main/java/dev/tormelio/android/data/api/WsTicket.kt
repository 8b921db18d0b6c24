/*
 * Pairs a ticket value with an expiry in seconds that may be null.
 */
package dev.tormelio.android.data.api

data class WsTicket(
    val value: String,
    val expiresInSeconds: Int?,
)
