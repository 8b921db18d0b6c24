package dev.tormelio.android.data.api

/**
 * Data-class equality compares bytes by array reference, not contents.
 */
internal data class MultipartPart(
    val name: String,
    val fileName: String,
    val mimeType: String,
    val bytes: ByteArray,
)
