/*
 * Holds an uploaded file's path, display name and size as one value.
 */
package dev.tormelio.android.data.model

data class UploadedFile(
    val path: String,
    val name: String,
    val size: Long,
)
