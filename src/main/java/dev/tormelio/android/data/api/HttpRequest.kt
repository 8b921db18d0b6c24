/*
 * One request: method, path, headers, optional text and byte bodies.
 */
package dev.tormelio.android.data.api

data class HttpRequest(
    val method: String,
    val path: String,
    val headers: Map<String, String> = emptyMap(),
    val body: String? = null,
    val bodyBytes: ByteArray? = null
)
