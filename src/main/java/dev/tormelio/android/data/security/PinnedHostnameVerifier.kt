/*
 * Hostname check for pinned connections: it passes only when the session's leaf certificate
 * matches the pin, and then defers to an optional delegate.
 */
package dev.tormelio.android.data.security

import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLSession

/** Allows an address/name mismatch only after the certificate public-key pin also matches. */
class PinnedHostnameVerifier(
    expectedPin: String,
    private val hostnameDelegate: HostnameVerifier? = null,
) : HostnameVerifier {
    private val pin = requireNotNull(SpkiPin.normalize(expectedPin)) {
        "expectedPin must be sha256/<standard Base64>"
    }

    override fun verify(hostname: String?, session: SSLSession?): Boolean {
        // A null session, an unreadable peer chain, or a non-X509 leaf all yield false rather than
        // throwing.
        val leaf = session?.let {
            runCatching { it.peerCertificates.firstOrNull() as? X509Certificate }.getOrNull()
        } ?: return false
        if (!SpkiPin.matches(pin, leaf)) return false
        return hostnameDelegate?.verify(hostname, session) ?: true
    }
}
