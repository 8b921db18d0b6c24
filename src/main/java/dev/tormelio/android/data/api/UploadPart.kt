/*
 * Holds a file name, MIME type and bytes; equality compares the array by reference.
 */
package dev.tormelio.android.data.api

data class UploadPart(
    val fileName: String,
    val mimeType: String,
    val bytes: ByteArray,
)
