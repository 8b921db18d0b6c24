/*
 * Checks and normalizes a connection target at construction: a host, a port, an optional SPKI pin
 * and an optional pairing token. Every instance therefore holds a lowercase, unbracketed host, a
 * port in 1..65535, and either a normalized pin or null. Invalid input fails fast with
 * IllegalArgumentException from require calls. baseUrl builds an https URL from the stored fields
 * and adds brackets back around IPv6 hosts. Equality and hashing use host, port and fingerprint
 * only.
 */
package dev.tormelio.android.data.model

import dev.tormelio.android.data.config.TormelioUriParser
import dev.tormelio.android.data.security.SpkiPin
import java.io.UnsupportedEncodingException
import java.net.Inet6Address
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.Locale

class HostProfile(
    host: String,
    val port: Int,
    fingerprint: String? = null,
    pairingCode: String? = null,
) {
    /**
     * Property initializers run in declaration order before init, so host and pin are checked
     * before the port; for example, "[FE80::1]" is stored as "fe80::1".
     */
    val host: String = normalizeHost(host)
    val fingerprint: String? = fingerprint?.let {
        requireNotNull(SpkiPin.normalize(it)) { "fingerprint must be a SHA-256 SPKI pin" }
    }
    /**
     * Rejects an empty token or any whitespace anywhere in it; an accepted token is stored exactly
     * as given.
     */
    val pairingCode: String? = pairingCode?.also {
        require(it.isNotEmpty() && it == it.trim() && it.none(Char::isWhitespace)) {
            "pairing token must not contain whitespace"
        }
    }

    init {
        requirePort(port)
    }

    val baseUrl: String
        get() = "https://${formatHostForUrl(host)}:$port"

    val pinnedFingerprint: String?
        get() = fingerprint

    /**
     * pairingCode is left out here, so profiles that differ only in pairing token are equal, which
     * keeps hashCode consistent.
     */
    override fun equals(other: Any?): Boolean {
        return other is HostProfile &&
            host == other.host &&
            port == other.port &&
            fingerprint == other.fingerprint
    }

    override fun hashCode(): Int {
        var result = host.hashCode()
        result = 31 * result + port
        result = 31 * result + (fingerprint?.hashCode() ?: 0)
        return result
    }

    /**
     * The pairing token is not printed.
     */
    override fun toString(): String {
        return "HostProfile(host=$host, port=$port, fingerprint=$fingerprint)"
    }

    companion object {
        /**
         * Never sets a fingerprint, so baseUrl has no pin attached.
         */
        fun manual(host: String, port: Int, pairingCode: String? = null): HostProfile {
            return HostProfile(host = host, port = port, pairingCode = pairingCode)
        }

        fun fromManual(host: String, port: Int): HostProfile {
            return manual(host = host, port = port)
        }

        @Throws(UnsupportedEncodingException::class)
        fun fromTormelioUri(value: String): HostProfile {
            return TormelioUriParser.parse(value)
        }

        private fun normalizeHost(value: String): String {
            require(value.isNotEmpty()) { "host must not be empty" }
            require(value == value.trim()) { "host must not contain whitespace" }

            // Strips brackets only when both ends are present, so "[::1]" becomes "::1"; a stray
            // ']' without a leading '[' is rejected.
            val unbracketed = if (value.startsWith("[")) {
                require(value.endsWith("]")) { "invalid bracketed IPv6 host" }
                value.substring(1, value.length - 1)
            } else {
                require(!value.contains(']')) { "invalid host" }
                value
            }

            require(unbracketed.isNotEmpty()) { "host must not be empty" }
            // After unbracketing, any colon sends the host down the IPv6 path.
            if (unbracketed.contains(':')) {
                requireValidIpv6(unbracketed)
                return unbracketed.lowercase(Locale.ROOT)
            }
            requireValidDnsOrIpv4(unbracketed)
            return unbracketed.lowercase(Locale.ROOT)
        }

        private fun requirePort(value: Int) {
            require(value in 1..65535) { "port must be between 1 and 65535" }
        }

        private fun requireValidDnsOrIpv4(value: String) {
            require(value.length <= 253) { "host is too long" }
            require(!value.startsWith('.') && !value.endsWith('.')) { "invalid DNS host" }

            val labels = value.split('.')
            // Four all-digit labels are validated as a dotted IPv4 address instead of a DNS name
            val looksLikeIpv4 = labels.size == 4 && labels.all { label ->
                label.all { it.isDigit() }
            }
            if (looksLikeIpv4) {
                val valid = labels.all { label ->
                    label.toIntOrNull()?.let { it in 0..255 } == true
                }
                require(valid) { "invalid IPv4 host" }
                return
            }

            // Each label must be 1 to 63 ASCII letters, digits or hyphens, with no hyphen at
            // either end; "a..b" fails on its empty middle label.
            require(
                labels.all { label ->
                    label.isNotEmpty() &&
                        label.length <= 63 &&
                        label.first() != '-' &&
                        label.last() != '-' &&
                        label.all { it.isAsciiLetterOrDigit() || it == '-' }
                },
            ) { "invalid DNS host" }
        }

        private fun requireValidIpv6(value: String) {
            // Zone identifiers are rejected before parsing.
            require(!value.contains('%')) { "IPv6 zone identifiers are not supported" }
            try {
                val address = InetAddress.getByName(value)
                require(address is Inet6Address) { "invalid IPv6 host" }
            } catch (_: UnknownHostException) {
                throw IllegalArgumentException("invalid IPv6 host")
            }
        }

        /**
         * After normalization, only IPv6 hosts contain ':', so only they get brackets.
         */
        private fun formatHostForUrl(value: String): String {
            return if (value.contains(':')) "[$value]" else value
        }

        private fun Char.isAsciiLetterOrDigit(): Boolean {
            return this in 'a'..'z' || this in 'A'..'Z' || this in '0'..'9'
        }
    }
}
