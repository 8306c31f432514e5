package com.sysabex.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The leading FF in each ARGB value makes the colour fully opaque.
 */
val Saffron = Color(0xFF3D2B8C)
val SaffronDark = Color(0xFF1B1042)
val Pink = Color(0xFF7A5CFF)
val Green = Color(0xFF16A34A)
val Gold = Color(0xFFF4B740)
/**
 * Same value as Gold, but a separate constant.
 */
val Accent = Color(0xFFF4B740)
val Cream = Color(0xFFF6F5FA)
val CreamCard = Color(0xFFFFFFFF)
val Sand = Color(0xFFEEEBFA)
val Ink = Color(0xFF1B1733)
val Muted = Color(0xFF6E6A86)
val Line = Color(0xFFE8E6F2)

/**
 * Unset roles, such as error, keep lightColorScheme defaults.
 */
private val GuruColors = lightColorScheme(
    primary = Saffron,
    onPrimary = Color.White,
    secondary = Pink,
    onSecondary = Color.White,
    tertiary = Green,
    background = Cream,
    onBackground = Ink,
    surface = CreamCard,
    onSurface = Ink,
    surfaceVariant = Sand,
    onSurfaceVariant = Muted,
    outline = Line,
)

@Composable
fun GuruTheme(content: @Composable () -> Unit) {
    // Always the light scheme; system dark mode is never checked.
    MaterialTheme(colorScheme = GuruColors, content = content)
}
