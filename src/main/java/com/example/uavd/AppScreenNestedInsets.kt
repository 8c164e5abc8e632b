package com.example.uavd

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composable

/**
 * Нулевые инсеты окна для вложенного листа в [AppScreen].
 */
internal object AppScreenNestedInsets {
    /**
     * Returns no insets, so the nested sheet adds no system-bar padding itself.
     */
    @Composable
    operator fun invoke(): WindowInsets = WindowInsets(0, 0, 0, 0)
}
