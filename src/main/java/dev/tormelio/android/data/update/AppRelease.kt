/*
 * Release metadata from the server, used to verify a downloaded APK.
 */
package dev.tormelio.android.data.update

data class AppRelease(
    val version: String,
    val versionCode: Int,
    val notes: String?,
    val mandatory: Boolean,
    val publishedAt: String?,
    val sizeBytes: Long,
    val sha256: String,
)
