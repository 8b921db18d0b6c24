package dev.tormelio.android.data

import dev.tormelio.android.data.model.HostProfile
import okhttp3.CertificatePinner
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import java.net.InetAddress

/** A MockWebServer over HTTPS with a self-signed certificate, and the profile that pins it. */
class TestTls {
    val certificate: HeldCertificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
    /**
     * The pin comes from OkHttp, in the same "sha256/" plus Base64 form the app parses.
     */
    val pin: String = CertificatePinner.pin(certificate.certificate)
    val server = MockWebServer().apply {
        useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        // Port 0 lets the system pick a free port, which profile() then reads back.
        start(InetAddress.getByName("127.0.0.1"), 0)
    }

    fun profile(fingerprint: String? = pin, pairingCode: String? = null) =
        HostProfile("127.0.0.1", server.port, fingerprint, pairingCode)
}
