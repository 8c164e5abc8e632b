package com.example.uavd.ui.theme

import androidx.compose.material3.Typography

/** Text styles of the app: Material 3 defaults. */
val AppTypography = Typography()
