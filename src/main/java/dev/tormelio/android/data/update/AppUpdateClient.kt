/*
 * Queries a release server for the newest APK and streams that APK into a cache directory. latest
 * fetches the metadata and parses it through parseRelease. The caller then hands the resulting
 * AppRelease to download, which checks the bytes it receives against that release's size and
 * SHA-256 fields. Both calls run on the IO dispatcher and throw IllegalStateException before any
 * request when the base URL is blank. A download is written to a temporary part file and is
 * renamed to its final versioned name only after every check passes.
 */
package dev.tormelio.android.data.update

import com.google.gson.JsonParser
import dev.tormelio.android.data.api.ApiException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

/** Checks for and downloads APK releases from the release server. */
class AppUpdateClient(
    private val baseUrl: String,
    private val cacheDir: File,
    private val httpClient: OkHttpClient = defaultHttpClient()
) {
    /**
     * Callers can test this first to avoid the check failure in requireConfigured.
     */
    val isConfigured: Boolean get() = baseUrl.isNotBlank()

    suspend fun latest(): AppRelease? = withContext(Dispatchers.IO) {
        requireConfigured()
        val request = Request.Builder()
            .url(endpoint("/api/v1/releases/latest"))
            .header("Cache-Control", "no-cache")
            .get()
            .build()
        httpClient.newCall(request).execute().use { response ->
            if (response.code == 404) return@withContext null
            if (!response.isSuccessful) {
                throw ApiException(
                    response.code,
                    "release_check_failed",
                    "Release server returned HTTP ${response.code}"
                )
            }
            // A missing body becomes an empty string, which parseRelease rejects as
            // malformed_release.
            parseRelease(response.body?.string().orEmpty())
        }
    }

    /**
     * onProgress runs on the IO thread after every buffer written, so callers must switch threads
     * themselves before touching UI.
     */
    suspend fun download(release: AppRelease, onProgress: (downloadedBytes: Long, totalBytes: Long) -> Unit): File =
        withContext(Dispatchers.IO) {
            requireConfigured()
            if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                throw IOException("Could not create update cache")
            }
            val temporary = File.createTempFile("tormelio-update-", ".apk.part", cacheDir)
            // The final name carries the version code, so versionCode 42 lands in
            // tormelio-update-42.apk.
            val target = File(cacheDir, "tormelio-update-${release.versionCode}.apk")
            try {
                val request = Request.Builder()
                    .url(endpoint("/api/v1/releases/latest/apk"))
                    .header("Cache-Control", "no-cache")
                    .get()
                    .build()
                httpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        throw ApiException(
                            response.code,
                            "release_download_failed",
                            "Release download returned HTTP ${response.code}"
                        )
                    }
                    val body = response.body ?: throw IOException("Release download was empty")
                    val digest = MessageDigest.getInstance("SHA-256")
                    // contentLength is -1 when the server sends no length, so total falls back to
                    // the metadata size, which may itself be 0.
                    val total = body.contentLength().takeIf { it > 0L } ?: release.sizeBytes
                    var downloaded = 0L
                    body.byteStream().use { input ->
                        temporary.outputStream().buffered().use { output ->
                            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                            while (true) {
                                val read = input.read(buffer)
                                if (read == -1) break
                                output.write(buffer, 0, read)
                                digest.update(buffer, 0, read)
                                downloaded += read
                                onProgress(downloaded, total)
                            }
                        }
                    }
                    // This check applies only when the metadata gives a positive size; for
                    // example, 5000 expected but 4096 read throws.
                    if (release.sizeBytes > 0L && downloaded != release.sizeBytes) {
                        throw IOException("Downloaded APK size does not match release metadata")
                    }
                    val checksum = digest.digest().toHex()
                    // The hex digest is compared ignoring case, and a mismatch raises
                    // SecurityException so callers can tell it apart from I/O failures.
                    if (release.sha256.isNotBlank() && !checksum.equals(release.sha256, ignoreCase = true)) {
                        throw SecurityException("Downloaded APK checksum does not match release metadata")
                    }
                    // Removes any earlier file for the same version so the rename can take its
                    // place.
                    target.delete()
                    if (!temporary.renameTo(target)) throw IOException("Could not finalize downloaded APK")
                    // The last report uses at least the downloaded count as its total, so a total
                    // of 0 with 5000 bytes read reports 5000 of 5000.
                    onProgress(downloaded, maxOf(total, downloaded))
                }
                target
            } catch (error: Throwable) {
                temporary.delete()
                target.delete()
                throw error
            }
        }

    private fun requireConfigured() {
        check(isConfigured) { "Tormelio update URL is not configured" }
    }

    /**
     * Trimming trailing slashes keeps a base URL ending in '/' from producing a doubled slash
     * before the path.
     */
    private fun endpoint(path: String): String = baseUrl.trimEnd('/') + path

    companion object {
        fun parseRelease(raw: String): AppRelease {
            // runCatching turns both parse errors and non-object JSON into null, which is reported
            // with code 200 because the HTTP call itself succeeded.
            val json = runCatching { JsonParser.parseString(raw).asJsonObject }.getOrNull()
                ?: throw ApiException(200, "malformed_release", "Release server returned invalid JSON")
            return AppRelease(
                version = json.requiredString("version"),
                versionCode = json.requiredInt("version_code"),
                notes = json.optionalString("notes"),
                mandatory = json.optionalBoolean("mandatory") ?: false,
                publishedAt = json.optionalString("published_at"),
                sizeBytes = json.optionalLong("size_bytes") ?: 0L,
                sha256 = json.optionalString("sha256")?.lowercase().orEmpty()
            )
        }

        /**
         * The read timeout bounds each wait for data, not the whole download, so long APK
         * transfers are not cut off while bytes keep arriving.
         */
        private fun defaultHttpClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build()
    }
}
