package com.example.uavd

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composable

/** Нулевые инсеты окна для нижнего листа в [AppScreen]. */
internal object AppScreenInsets4 {
    /**
     * Returns no insets, so the bottom sheet adds no system-bar padding itself.
     */
    @Composable
    operator fun invoke(): WindowInsets = WindowInsets(0, 0, 0, 0)
}
