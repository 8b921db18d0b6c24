package dev.tormelio.android.data.security

import java.net.InetSocketAddress
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSession
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager

/**
 * Opens a TLS connection only to observe the remote leaf certificate. The capturing trust
 * manager records the presented chain and then rejects it, so the probe never trusts the peer.
 */
object PeerCertificateProbe {
    private const val DEFAULT_TIMEOUT_MILLIS = 5_000

    @Throws(Exception::class)
    fun probe(
        host: String,
        port: Int,
        connectTimeoutMillis: Int = DEFAULT_TIMEOUT_MILLIS,
        readTimeoutMillis: Int = DEFAULT_TIMEOUT_MILLIS,
    ): PeerCertificate {
        require(host.isNotBlank()) { "host must not be blank" }
        require(port in 1..65535) { "port must be between 1 and 65535" }
        require(connectTimeoutMillis > 0) { "connectTimeoutMillis must be positive" }
        require(readTimeoutMillis > 0) { "readTimeoutMillis must be positive" }

        val capturingTrustManager = CapturingTrustManager()
        val sslContext =
            SSLContext.getInstance("TLS").apply {
                // Only the capturing trust manager is installed, so no platform trust store is
                // consulted.
                init(null, arrayOf(capturingTrustManager), SecureRandom())
            }
        val socket = sslContext.socketFactory.createSocket() as SSLSocket
        try {
            // Set before connecting, so a stalled handshake times out instead of blocking.
            socket.soTimeout = readTimeoutMillis
            socket.connect(InetSocketAddress(host, port), connectTimeoutMillis)
            try {
                // The rejection from checkServerTrusted surfaces here as an SSL exception, after
                // the chain has been stored.
                socket.startHandshake()
            } catch (ignored: SSLException) {
                // The capturing trust manager intentionally rejects every certificate, so the
                // handshake is expected to fail once the chain has been recorded.
            }
            // A null chain means the handshake failed before the server certificate reached the
            // trust manager.
            val chain =
                capturingTrustManager.chain
                    ?: throw CertificateException("TLS peer certificate was not presented")
            val leaf = chain.firstOrNull() ?: throw CertificateException("empty TLS peer chain")
            return PeerCertificate(leaf)
        } finally {
            // Runs on success and on every failure path.
            socket.close()
        }
    }

    /** Observes a remote leaf certificate from an already-established TLS session. */
    fun fromSession(session: SSLSession): PeerCertificate? {
        // Any failure reading peer certificates, such as an unverified session, yields null
        // instead of throwing.
        val leaf = runCatching { session.peerCertificates.firstOrNull() as? X509Certificate }.getOrNull() ?: return null
        return PeerCertificate(leaf)
    }

    private class CapturingTrustManager : X509TrustManager {
        var chain: Array<X509Certificate>? = null

        override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {
            throw CertificateException("client certificates are not accepted by probe")
        }

        override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
            // The copy is stored before throwing, because the throw ends the handshake.
            this.chain = chain.toCertificateArray()
            throw CertificateException("probe trust validation intentionally stopped")
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }
}
