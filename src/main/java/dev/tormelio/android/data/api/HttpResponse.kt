/*
 * One response: status code, header map and a text body.
 */
package dev.tormelio.android.data.api

data class HttpResponse(
    val status: Int,
    val headers: Map<String, String> = emptyMap(),
    val body: String
)
