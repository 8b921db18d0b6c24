/*
 * Holds ping results; every field may be null except capabilities, which defaults to an all-false
 * ServerCapabilities.
 */
package dev.tormelio.android.data.api

data class PingInfo(
    val status: String?,
    val serverVersion: String?,
    val tlsPin: String?,
    val configured: Boolean?,
    val herdrOk: Boolean?,
    val herdrVersion: String?,
    val herdrProtocol: Int?,
    val capabilities: ServerCapabilities = ServerCapabilities(),
)
