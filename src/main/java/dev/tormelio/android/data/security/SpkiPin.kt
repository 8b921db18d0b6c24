/*
 * Builds and checks SHA-256 public-key pins. A pin string is first normalized, the certificate's
 * key is hashed into the same form, and the two are compared in constant time.
 */
package dev.tormelio.android.data.security

import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.util.Base64

/** SHA-256 pins of a certificate's SubjectPublicKeyInfo, written `sha256/<standard Base64>`. */
object SpkiPin {
    private const val PREFIX = "sha256/"

    /** The canonical form of [pin], or null when it is not a SHA-256 pin of 32 bytes. */
    fun normalize(pin: String): String? {
        // Spaces around the pin are dropped and the prefix may be in any case. The result always
        // has a lowercase prefix, so such variants compare equal.
        val encoded = pin.trim().takeIf { it.startsWith(PREFIX, ignoreCase = true) }?.substring(PREFIX.length)
            ?: return null
        val bytes = runCatching { Base64.getDecoder().decode(encoded) }.getOrNull() ?: return null
        if (bytes.size != 32) return null
        return PREFIX + Base64.getEncoder().encodeToString(bytes)
    }

    /**
     * Only the encoded public key is hashed, not the whole certificate, so a reissued certificate
     * with the same key keeps its pin.
     */
    fun fromCertificate(certificate: X509Certificate): String =
        PREFIX + Base64.getEncoder().encodeToString(
            MessageDigest.getInstance("SHA-256").digest(certificate.publicKey.encoded),
        )

    fun matches(pin: String, certificate: X509Certificate): Boolean {
        val expected = normalize(pin) ?: return false
        return constantTimeEquals(expected, fromCertificate(certificate))
    }

    fun constantTimeEquals(a: String, b: String): Boolean =
        MessageDigest.isEqual(a.toByteArray(Charsets.UTF_8), b.toByteArray(Charsets.UTF_8))
}
