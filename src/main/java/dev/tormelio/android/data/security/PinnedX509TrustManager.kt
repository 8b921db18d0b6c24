/*
 * Enforces the stored pin during TLS handshakes. The server leaf must be within its validity dates
 * and match the pin, and then an optional delegate checks the whole chain. Client certificates are
 * checked only by the delegate.
 */
package dev.tormelio.android.data.security

import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

/**
 * Accepts a server leaf certificate only when its SPKI SHA-256 matches the host's stored pin.
 * WebPKI validation is not consulted unless a [delegate] is given, which then also checks the full chain.
 */
class PinnedX509TrustManager(
    expectedPin: String,
    private val delegate: X509TrustManager? = null,
) : X509TrustManager {
    /**
     * A malformed pin fails construction with IllegalArgumentException, so a bad profile never
     * reaches a handshake.
     */
    private val pin = requireNotNull(SpkiPin.normalize(expectedPin)) {
        "expectedPin must be sha256/<standard Base64>"
    }

    override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
        val certificate = chain.firstOrNull() ?: throw CertificateException("empty server certificate chain")
        if (authType.isBlank()) throw CertificateException("missing server authentication type")

        try {
            // A matching pin alone would accept an expired key, so the dates are checked before
            // the pin.
            certificate.checkValidity()
        } catch (error: CertificateException) {
            throw CertificateException("server leaf certificate is not currently valid", error)
        }
        if (!SpkiPin.matches(pin, certificate)) {
            throw CertificateException("server certificate SPKI does not match the configured pin")
        }
        delegate?.checkServerTrusted(chain.toCertificateArray(), authType)
    }

    override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {
        // Without a delegate, every client chain is rejected.
        val trustManager = delegate
            ?: throw CertificateException("client certificate validation is not configured")
        trustManager.checkClientTrusted(chain.toCertificateArray(), authType)
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> = delegate?.acceptedIssuers ?: emptyArray()
}
