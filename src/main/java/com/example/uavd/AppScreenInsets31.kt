package com.example.uavd

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composable

/**
 * Нулевые инсеты окна для листа в [AppScreen].
 */
internal object AppScreenInsets31 {
    /**
     * Returns no insets, so the sheet adds no system-bar padding of its own.
     */
    @Composable
    operator fun invoke(): WindowInsets = WindowInsets(0, 0, 0, 0)
}
