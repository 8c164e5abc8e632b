/*
 * Wraps Compose content in MaterialTheme with one of two fixed colour schemes built from the
 * shared palette, choosing dark or light by a flag that defaults to the system setting.
 */
package com.example.uavd.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val LightColors = lightColorScheme(
    primary = BrandBlue,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD6E3F7),
    onPrimaryContainer = Color(0xFF0A2A52),
    secondary = Color(0xFF4A6572),
    onSecondary = Color.White,
    background = SurfaceLight,
    onBackground = OnSurfaceLight,
    onSurface = OnSurfaceLight,
    error = BearingRed,
    surface = SurfaceLight,
)

/**
 * The dark scheme's primary is the pale DarkAccent, so its on-colours are dark, and SurfaceDark
 * makes the overlay helpers pick dark chrome.
 */
private val DarkColors = darkColorScheme(
    primary = DarkAccent,
    onPrimary = DarkOnAccent,
    primaryContainer = DarkAccentContainer,
    onPrimaryContainer = DarkOnAccentContainer,
    secondary = Color(0xFFB0C4CF),
    onSecondary = Color(0xFF1E3038),
    background = SurfaceDark,
    onBackground = OnSurfaceDark,
    onSurface = OnSurfaceDark,
    error = Color(0xFFEF9A9A),
    surface = SurfaceDark,
)

@Composable
fun UavdTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Callers can pass darkTheme explicitly to override the system setting.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        typography = AppTypography,
        content = content,
    )
}
