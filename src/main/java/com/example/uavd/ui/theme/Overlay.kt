package com.example.uavd.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

/**
 * Цвета плавающих поверхностей: фон и контент выбираются по яркости
 * текущего surface (тёмная или светлая тема).
 */
private val OverlayLightContainer = Color(0xFFFFFFFF)
private val OverlayDarkContainer = Color(0xFF1E2A38)

/**
 * Reads the active scheme, not the system setting, so a forced darkTheme in UavdTheme is
 * respected.
 */
@Composable
private fun isDarkChrome(): Boolean =
    MaterialTheme.colorScheme.surface.luminance() < 0.5f

@Composable
fun overlayContainerColor(): Color =
    if (isDarkChrome()) OverlayDarkContainer else OverlayLightContainer

/**
 * BrandBlue on white in light chrome, OnSurfaceDark on OverlayDarkContainer in dark.
 */
@Composable
fun overlayContentColor(): Color =
    if (isDarkChrome()) OnSurfaceDark else BrandBlue
