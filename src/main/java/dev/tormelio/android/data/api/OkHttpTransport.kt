/*
 * Sends the app's HttpRequest values through OkHttp and turns each reply into an HttpResponse. The
 * blocking call runs on Dispatchers.IO, so callers may suspend from the main thread.
 */
package dev.tormelio.android.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Headers.Companion.toHeaders
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Sends each HttpRequest to [baseUrl] + path on [client]. A request without a body is sent with
 * none; bodyBytes wins over the text body. The response body is always read as text.
 */
class OkHttpTransport(
    private val baseUrl: String,
    private val client: OkHttpClient,
) : HttpTransport {
    override suspend fun execute(request: HttpRequest): HttpResponse = withContext(Dispatchers.IO) {
        // The header name is matched in any case. A missing or unparseable Content-Type leaves the
        // body without a media type.
        val contentType = request.headers.entries
            .firstOrNull { it.key.equals("Content-Type", ignoreCase = true) }
            ?.value?.toMediaTypeOrNull()
        val body = request.bodyBytes?.toRequestBody(contentType) ?: request.body?.toRequestBody(contentType)
        val call = client.newCall(
            Request.Builder()
                .url(baseUrl.trimEnd('/') + request.path)
                .headers(request.headers.toHeaders())
                .method(request.method, body)
                .build(),
        )
        call.execute().use { response ->
            HttpResponse(
                status = response.code,
                headers = response.headers.toMap(),
                body = response.body?.string().orEmpty(),
            )
        }
    }
}
