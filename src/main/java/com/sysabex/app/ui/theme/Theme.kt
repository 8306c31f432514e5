/*
 * Builds a Material 3 light color scheme from the palette below and supplies it to composable
 * content through GuruTheme.
 */
package com.sysabex.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val saffron = Color(0xFF3D2B8C)
val saffronDark = Color(0xFF1B1042)
val pink = Color(0xFF7A5CFF)
val green = Color(0xFF16A34A)
/**
 * Gold and accent are mapped to no scheme role, so code can reach them only by direct reference.
 */
val gold = Color(0xFFF4B740)
/**
 * Same value as gold, but a separate constant.
 */
val accent = Color(0xFFF4B740)
val cream = Color(0xFFF6F5FA)
val creamCard = Color(0xFFFFFFFF)
val sand = Color(0xFFEEEBFA)
val ink = Color(0xFF1B1733)
val muted = Color(0xFF6E6A86)
val line = Color(0xFFE8E6F2)

/**
 * Roles not passed here, such as the error colors, keep the lightColorScheme defaults.
 */
private val GuruColors = lightColorScheme(
    primary = saffron,
    onPrimary = Color.White,
    secondary = pink,
    onSecondary = Color.White,
    tertiary = green,
    background = cream,
    onBackground = ink,
    surface = creamCard,
    onSurface = ink,
    surfaceVariant = sand,
    onSurfaceVariant = muted,
    outline = line,
)

@Composable
fun GuruTheme(content: @Composable () -> Unit) {
    // Composables inside content read these roles through MaterialTheme.colorScheme; composables
    // outside this call do not see them.
    MaterialTheme(colorScheme = GuruColors, content = content)
}
