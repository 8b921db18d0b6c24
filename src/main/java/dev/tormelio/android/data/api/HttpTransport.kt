/*
 * Sends one HttpRequest and suspends until its HttpResponse returns.
 */
package dev.tormelio.android.data.api

interface HttpTransport {
    suspend fun execute(request: HttpRequest): HttpResponse
}
