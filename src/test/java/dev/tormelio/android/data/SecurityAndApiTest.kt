/*
 * Tests certificate pinning and the REST client against a local HTTPS server. It covers pin format
 * and matching, refusal of a host with another key, the exact method, path and body of requests,
 * multipart uploads, and the mapping of error replies to ApiException.
 */
package dev.tormelio.android.data

import dev.tormelio.android.data.api.ApiException
import dev.tormelio.android.data.api.UploadPart
import dev.tormelio.android.data.security.PinnedHostConnector
import dev.tormelio.android.data.security.PinnedX509TrustManager
import dev.tormelio.android.data.security.SpkiPin
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import java.security.cert.CertificateException

class SecurityAndApiTest {
    private val tls = TestTls()
    private val connector = PinnedHostConnector()

    @After fun tearDown() = tls.server.shutdown()

    /**
     * The pin SpkiPin computes equals the one OkHttp's CertificatePinner gives, so both use the
     * same sha256/Base64 form.
     */
    @Test fun pinsAreCanonicalAndMatchOnlyTheirKey() {
        val other = HeldCertificate.Builder().build().certificate
        assertEquals(tls.pin, SpkiPin.fromCertificate(tls.certificate.certificate))
        // normalize trims whitespace and lowercases the prefix. A too-short digest, or one without
        // the prefix, gives null.
        assertEquals(tls.pin, SpkiPin.normalize("  SHA256/" + tls.pin.removePrefix("sha256/")))
        assertNull(SpkiPin.normalize("sha256/AAAA"))
        assertNull(SpkiPin.normalize(tls.pin.removePrefix("sha256/")))
        assertTrue(SpkiPin.matches(tls.pin, tls.certificate.certificate))
        assertTrue(!SpkiPin.matches(tls.pin, other))
        try {
            // Whatever the auth type, a chain whose key does not match the pin must throw
            // CertificateException.
            PinnedX509TrustManager(tls.pin).checkServerTrusted(arrayOf(other), "RSA")
            fail("an unpinned certificate was trusted")
        } catch (_: CertificateException) {
        }
    }

    @Test fun observesThePinAndRefusesAnotherKey() = runBlocking {
        // With no fingerprint, observePin connects and returns the key of the certificate the
        // server presents.
        assertEquals(tls.pin, connector.observePin(tls.profile(fingerprint = null)))
        val wrong = SpkiPin.fromCertificate(HeldCertificate.Builder().build().certificate)
        try {
            // A mismatched pin fails during the TLS handshake as an SSLException, so ping never
            // reaches the server.
            connector.api(tls.profile(fingerprint = wrong)).ping()
            fail("a host with another key was reached")
        } catch (e: javax.net.ssl.SSLException) {
        }
    }

    @Test fun requestsCarryTheirFormAndErrorsMapToApiException() = runBlocking {
        val api = connector.api(tls.profile())
        tls.server.enqueue(MockResponse().setBody("""{"token":"tok","token_id":"id1"}"""))
        val login = api.login("secret")
        assertEquals("tok", login.token)
        val loginRequest = tls.server.takeRequest()
        assertEquals("POST /api/v1/auth/login", "${loginRequest.method} ${loginRequest.path}")
        assertEquals("""{"password":"secret"}""", loginRequest.body.readUtf8())

        tls.server.enqueue(MockResponse().setBody("{}"))
        // The null last argument is left out of the body, and the workspace id goes into the JSON
        // without escaping.
        api.createTab("tok", "w 1/x", "shell", null)
        val tab = tls.server.takeRequest()
        assertEquals("Bearer tok", tab.getHeader("Authorization"))
        assertEquals("""{"workspace_id":"w 1/x","label":"shell"}""", tab.body.readUtf8())

        tls.server.enqueue(MockResponse().setBody("{}"))
        api.renameWorkspace("tok", "a b/c", "x")
        // In the path the id is percent-encoded, space as %20 and slash as %2F, so it stays one
        // segment.
        assertEquals("/api/v1/workspaces/a%20b%2Fc", tls.server.takeRequest().path)

        tls.server.enqueue(MockResponse().setBody("""{"files":[{"path":"/tmp/up/a.txt","size":3},{"name":"x"}]}"""))
        val uploaded = api.uploadFiles("tok", listOf(UploadPart("a.txt", "text/plain", "abc".toByteArray())))
        // Only one file comes back, named from its path's last segment. The entry with no path is
        // not returned.
        assertEquals("a.txt", uploaded.single().name)
        val upload = tls.server.takeRequest().body.readUtf8()
        // Each part goes in a form field named "files" with its filename and content type.
        assertTrue(upload.contains("name=\"files\"; filename=\"a.txt\"\r\nContent-Type: text/plain\r\n\r\nabc\r\n"))

        tls.server.enqueue(
            MockResponse().setResponseCode(429).setHeader("retry-after", "120")
                .setBody("""{"error":"Slow down","code":"rate_limited"}"""),
        )
        try {
            api.snapshot("tok")
            fail("a 429 passed")
        } catch (e: ApiException) {
            // The JSON error body gives code and message, and the retry-after header is parsed as
            // seconds (120).
            assertEquals(listOf<Any?>(429, "rate_limited", "Slow down", 120L), listOf(e.status, e.code, e.message, e.retryAfterSeconds))
        }
        tls.server.enqueue(MockResponse().setResponseCode(502).setBody("<html>"))
        try {
            api.snapshot("tok")
            fail("a 502 passed")
        } catch (e: ApiException) {
            // A non-JSON error body falls back to a generic message holding the HTTP status.
            assertEquals("Server returned HTTP 502", e.message)
        }
    }
}
