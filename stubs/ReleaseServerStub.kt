// Stand-in for the app's release server: plain HTTP on this machine, describing and serving one
// release built from a file (size and SHA-256 computed from it). The app reaches it through the
// tormelio.update.url setting. Start: `bash stubs/run.sh release FILE [PORT] [VERSION_CODE]`.
package dev.tormelio.stubs

import com.google.gson.JsonObject
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.io.File
import java.net.InetAddress
import java.security.MessageDigest

class ReleaseServerStub(private val file: File, private val versionCode: Int, private val version: String = "0.$versionCode.0") {
    val server = MockWebServer()
    val url: String get() = "http://127.0.0.1:${server.port}"

    fun start(port: Int = 0) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.requestUrl!!.encodedPath) {
                "/api/v1/releases/latest" -> MockResponse().setHeader("Content-Type", "application/json").setBody(
                    JsonObject().apply {
                        val bytes = file.readBytes()
                        addProperty("version", version)
                        addProperty("version_code", versionCode)
                        addProperty("notes", "Built from ${file.name}")
                        addProperty("size_bytes", bytes.size)
                        addProperty("sha256", MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) })
                    }.toString(),
                )
                "/api/v1/releases/latest/apk" -> MockResponse().setBody(Buffer().write(file.readBytes()))
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
    }

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            val stub = ReleaseServerStub(File(args[0]), args.getOrNull(2)?.toInt() ?: 3)
            stub.start(args.getOrNull(1)?.toInt() ?: 0)
            println("Release server stand-in on ${stub.url} (start the phone with -Dtormelio.update.url=${stub.url})")
            Thread.currentThread().join()
        }
    }
}
