/*
 * Four Boolean flags, each false by default, including known itself.
 */
package dev.tormelio.android.data.api

data class ServerCapabilities(
    val translation: Boolean = false,
    val textToSpeech: Boolean = false,
    val voiceInput: Boolean = false,
    val known: Boolean = false,
)
