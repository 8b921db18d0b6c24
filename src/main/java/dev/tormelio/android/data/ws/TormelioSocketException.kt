/*
 * Exception for socket failures, carrying a message and optional cause.
 */
package dev.tormelio.android.data.ws

class TormelioSocketException(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
