/*
 * Error carrying HTTP status, optional code and optional retry delay.
 */
package dev.tormelio.android.data.api

class ApiException(
    val status: Int,
    val code: String?,
    override val message: String,
    val retryAfterSeconds: Long? = null
) : Exception(message)
