package dev.tormelio.android.data.api

/**
 * Data-class equality compares bytes by array reference, not contents; private to this file.
 */
private data class MultipartPart(
    val name: String,
    val fileName: String,
    val mimeType: String,
    val bytes: ByteArray,
)
