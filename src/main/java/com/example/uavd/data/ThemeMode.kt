package com.example.uavd.data

/**
 * Theme preference.
 */
enum class ThemeMode { SYSTEM, LIGHT, DARK }
