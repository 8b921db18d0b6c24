/*
 * Turns a pairing string into a HostProfile by validating it strictly. The whole string is first
 * parsed by java.net.URI, and the checks then insist on the tormelio scheme and forbid userinfo,
 * query and path. The raw authority is split into host and port, and the optional raw fragment
 * into a fingerprint and a pairing token. Every rejection surfaces as IllegalArgumentException,
 * including URI syntax errors, which are rewrapped. No state is kept between calls.
 */
package dev.tormelio.android.data.config

import dev.tormelio.android.data.model.HostProfile
import java.net.URI
import java.net.URISyntaxException
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

/**
 * Parses the compact shareable pairing URI format:
 * `tormelio://host:port#fp=...&pair=...`
 */
object TormelioUriParser {
    /**
     * Delegates unchanged to parse, so both entry points accept and reject exactly the same input.
     */
    fun parseTormelioUri(value: String): HostProfile = parse(value)

    fun parse(value: String): HostProfile {
        require(value.isNotEmpty()) { "tormelio URI must not be empty" }
        // Only leading or trailing whitespace is caught here; an inner space makes the URI
        // constructor throw, which is reported as an invalid URI.
        require(value == value.trim()) { "tormelio URI must not contain whitespace" }

        val uri = try {
            URI(value)
        } catch (_: URISyntaxException) {
            throw IllegalArgumentException("invalid tormelio URI")
        } catch (_: IllegalArgumentException) {
            throw IllegalArgumentException("invalid tormelio URI")
        }

        // For input without a scheme, uri.scheme is null, and the nullable equals extension
        // returns false, so this fails with a message instead of a NullPointerException.
        require(uri.scheme.equals("tormelio", ignoreCase = true)) { "scheme must be tormelio" }
        require(uri.rawUserInfo == null) { "userinfo is not allowed" }
        require(uri.rawQuery == null) { "query is not allowed" }
        require(uri.rawPath.isNullOrEmpty()) { "path is not allowed" }

        // Raw forms are read so percent escapes stay visible and can be rejected by
        // parseAuthority.
        val authority = uri.rawAuthority ?: throw IllegalArgumentException("host and port are required")
        val endpoint = parseAuthority(authority)
        val fragment = uri.rawFragment?.let(::parseFragment)

        return HostProfile(
            endpoint.host,
            endpoint.port,
            fragment?.fingerprint,
            fragment?.pairingCode,
        )
    }

    private fun parseAuthority(authority: String): Endpoint {
        require(authority.isNotEmpty()) { "host and port are required" }
        require('@' !in authority) { "userinfo is not allowed" }
        require('%' !in authority) { "encoded authority is not allowed" }

        // For "[::1]:8443", closeIndex is 4, the host becomes "::1" and the port text is "8443".
        return if (authority.startsWith('[')) {
            val closeIndex = authority.indexOf(']')
            require(closeIndex > 1) { "invalid bracketed IPv6 host" }
            val afterClose = authority.substring(closeIndex + 1)
            require(afterClose.startsWith(':')) { "port is required" }
            // Rejects "[::1]:", where the colon is the last character and no port digits follow.
            require(closeIndex + 1 < authority.length - 1) { "port is required" }
            Endpoint(authority.substring(1, closeIndex), parsePort(authority.substring(closeIndex + 2)))
        } else {
            // Requiring exactly one colon both demands a port and excludes unbracketed IPv6;
            // "example.org:443" splits at index 11.
            val colonCount = authority.count { it == ':' }
            require(colonCount == 1) { "host must be an IPv4/DNS name or bracketed IPv6 address" }
            val colon = authority.lastIndexOf(':')
            Endpoint(authority.substring(0, colon), parsePort(authority.substring(colon + 1)))
        }
    }

    private fun parseFragment(rawFragment: String): Fragment {
        require(rawFragment.isNotEmpty()) { "fragment must not be empty" }
        var fingerprint: String? = null
        var pairingToken: String? = null
        // An empty piece from "&&" or a trailing "&" has no '=', so it fails the next check; names
        // are compared undecoded.
        for (pair in rawFragment.split('&')) {
            val separator = pair.indexOf('=')
            require(separator > 0) { "fragment fields must be key=value" }
            val name = pair.substring(0, separator)
            // Only the first '=' separates, so any later '=' stays part of the value.
            val value = decode(pair.substring(separator + 1), name)
            when (name) {
                "fp" -> {
                    require(fingerprint == null) { "duplicate fingerprint" }
                    require(value.isNotEmpty()) { "fingerprint must not be empty" }
                    require(value.startsWith("sha256/")) { "fingerprint must start with sha256/" }
                    fingerprint = value
                }
                "pair" -> {
                    require(pairingToken == null) { "duplicate pairing token" }
                    require(value.isNotEmpty() && value.none { it.isWhitespace() }) {
                        "pairing token must not be empty or contain whitespace"
                    }
                    pairingToken = value
                }
                else -> throw IllegalArgumentException("unsupported fragment field: $name")
            }
        }
        return Fragment(fingerprint, pairingToken)
    }

    private fun decode(encoded: String, field: String): String {
        return try {
            // URLDecoder would turn '+' into a space; escaping it first keeps "a+b" as "a+b". A
            // malformed escape such as "%zz" throws and is rewrapped with the field name.
            val prepared = encoded.replace("+", "%2B")
            URLDecoder.decode(prepared, StandardCharsets.UTF_8.name())
        } catch (_: IllegalArgumentException) {
            throw IllegalArgumentException("invalid URL-encoded $field")
        }
    }

    private fun parsePort(value: String): Int {
        // The digit check rejects signed text like "+80" before conversion, so toIntOrNull only
        // fails on overflowing strings such as "99999999999".
        require(value.isNotEmpty() && value.all(Char::isDigit)) { "port must be numeric" }
        val port = value.toIntOrNull() ?: throw IllegalArgumentException("invalid port")
        // Zero is outside the range, so ":0" is rejected.
        require(port in 1..65535) { "port must be between 1 and 65535" }
        return port
    }

    private data class Endpoint(val host: String, val port: Int)
    private data class Fragment(val fingerprint: String?, val pairingCode: String?)
}
