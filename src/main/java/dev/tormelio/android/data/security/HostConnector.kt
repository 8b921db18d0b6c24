/*
 * Declares the three ways a caller reaches a host profile: reading the pin the server currently
 * presents, building an API client, and opening a socket with a token.
 */
package dev.tormelio.android.data.security

import dev.tormelio.android.data.api.ApiException
import dev.tormelio.android.data.api.TormelioApi
import dev.tormelio.android.data.model.HostProfile
import dev.tormelio.android.data.ws.TormelioSocket
import dev.tormelio.android.data.ws.TormelioSocketException
import java.security.KeyManagementException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException

/** Creates API clients and sockets for hosts. */
interface HostConnector {
    /**
     * Suspends, so an implementation can do its network work without blocking the caller.
     */
    suspend fun observePin(profile: HostProfile): String
    fun api(profile: HostProfile): TormelioApi

    @Throws(
        ApiException::class,
        TormelioSocketException::class,
        KeyManagementException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
    )
    /**
     * The checked exceptions are declared so that Java callers see what opening the socket can
     * throw.
     */
    suspend fun openSocket(profile: HostProfile, token: String): TormelioSocket
}
