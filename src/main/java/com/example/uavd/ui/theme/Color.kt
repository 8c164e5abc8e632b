/*
 * Brand, accent, status and surface colours as ARGB constants, shared by the light and dark
 * schemes in the theme and by the overlay colour helpers.
 */
package com.example.uavd.ui.theme

import androidx.compose.ui.graphics.Color

val BrandBlue = Color(0xFF1565C0)
val BrandBlueDark = Color(0xFF0D47A1)
val BrandBlueLight = Color(0xFF8AB4F8)
// Акценты тёмной темы.
val DarkAccent = Color(0xFFBDC7DC)
val DarkOnAccent = Color(0xFF283141)
val DarkAccentContainer = Color(0xFF3E4758)
val DarkOnAccentContainer = Color(0xFFDAE2F9)
val ObserverOrange = Color(0xFFFF6D00)
val BearingRed = Color(0xFFD32F2F)
// Статусы-бейджи.
val StatusOk = Color(0xFF2E7D32)
val StatusOkBright = Color(0xFF00E676)
val StatusBadBright = Color(0xFFFF1744)
val FabBordo = Color(0xFFA01B2E)
/**
 * The theme uses these surfaces for both surface and background, and overlay helpers compare the
 * active surface's luminance against 0.5.
 */
val SurfaceLight = Color(0xFFFBFCFE)
val SurfaceDark = Color(0xFF12171C)
val OnSurfaceLight = Color(0xFF1A2027)
val OnSurfaceDark = Color(0xFFE3E8EE)
