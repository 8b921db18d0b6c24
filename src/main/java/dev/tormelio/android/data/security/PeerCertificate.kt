package dev.tormelio.android.data.security

import java.security.NoSuchAlgorithmException
import java.security.cert.X509Certificate

/**
 * Each read of pin hashes the certificate again, so keep the result if reused.
 */
data class PeerCertificate(val certificate: X509Certificate) {
    /** SPKI pin of [certificate], computed on each access. */
    @get:Throws(NoSuchAlgorithmException::class)
    val pin: String
        get() = SpkiPin.fromCertificate(certificate)
}
