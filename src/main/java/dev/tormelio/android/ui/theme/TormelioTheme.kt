/*
 * Wraps Compose content in a Material 3 theme whose primary colour is one fixed teal accent,
 * choosing the dark or light scheme from the system setting.
 */
package dev.tormelio.android.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val Accent = Color(0xFF26A69A)

@Composable
fun TormelioTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) darkColorScheme(primary = Accent) else lightColorScheme(primary = Accent),
        content = content,
    )
}
