/*
 * Builds HTTP and WebSocket connections to a host whose SPKI pin is already stored on its profile,
 * and can read a host's current pin before any trust is given. observePin runs a one-off probe on
 * the IO dispatcher. api and connect each build a new OkHttp client through pinnedClient. connect
 * passes that one client to both the socket and its API client, so both use the same pinned TLS
 * setup. openSocket only forwards to connect, which serves both implemented interfaces.
 */
package dev.tormelio.android.data.security

import dev.tormelio.android.data.api.ApiException
import dev.tormelio.android.data.api.TormelioApi
import dev.tormelio.android.data.api.TormelioApiClient
import dev.tormelio.android.data.api.OkHttpTransport
import dev.tormelio.android.data.model.HostProfile
import dev.tormelio.android.data.ws.TormelioSocket
import dev.tormelio.android.data.ws.TormelioSocketException
import dev.tormelio.android.data.ws.TormelioSocketFactory
import dev.tormelio.android.data.ws.OkHttpTormelioSocket
import java.security.KeyManagementException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/** Connector for trusted hosts. HTTP and WebSocket clients use the same pinned TLS policy. */
class PinnedHostConnector : HostConnector, TormelioSocketFactory {

    /**
     * The probe blocks on connect and handshake, so it runs on Dispatchers.IO, and any probe
     * failure propagates to the caller.
     */
    override suspend fun observePin(profile: HostProfile): String = withContext(Dispatchers.IO) {
        PeerCertificateProbe.probe(profile.host, profile.port).pin
    }

    override fun api(profile: HostProfile): TormelioApi = TormelioApiClient(
        OkHttpTransport(profile.baseUrl, pinnedClient(profile))
    )

    @Throws(
        ApiException::class,
        TormelioSocketException::class,
        KeyManagementException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
    )
    override suspend fun openSocket(profile: HostProfile, token: String): TormelioSocket =
        connect(profile, token)

    @Throws(
        ApiException::class,
        TormelioSocketException::class,
        KeyManagementException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
    )
    override suspend fun connect(profile: HostProfile, token: String): TormelioSocket {
        val client = pinnedClient(profile)
        return OkHttpTormelioSocket.connect(
            profile = profile,
            api = TormelioApiClient(OkHttpTransport(profile.baseUrl, client)),
            token = token,
            client = client
        )
    }

    private fun pinnedClient(profile: HostProfile): OkHttpClient {
        // A profile without a fingerprint fails here with IllegalArgumentException, before any
        // network access.
        val pin = requireNotNull(profile.fingerprint) {
            "A host must be explicitly trusted before creating its API client"
        }
        val trustManager = PinnedX509TrustManager(pin)
        val sslContext = SSLContext.getInstance("TLS").apply {
            // The same trust manager instance is handed to OkHttp below, which expects the one
            // backing this socket factory.
            init(null, arrayOf(trustManager), SecureRandom())
        }
        // With no delegate, the hostname verifier ignores the hostname and passes whenever the
        // leaf matches the pin.
        return OkHttpClient.Builder()
            .sslSocketFactory(sslContext.socketFactory, trustManager)
            .hostnameVerifier(PinnedHostnameVerifier(pin))
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build()
    }
}
