/*
 * Pairs a non-null token string with a tokenId that may be null.
 */
package dev.tormelio.android.data.api

data class LoginResult(
    val token: String,
    val tokenId: String?,
)
