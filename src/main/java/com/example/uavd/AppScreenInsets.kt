/*
 * Supplies all-zero window insets, either through the object's invoke operator or through the
 * private function.
 */
package com.example.uavd

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composable

object AppScreenInsets {
    @Composable
    operator fun invoke(): WindowInsets = WindowInsets(0, 0, 0, 0)
}

@Composable
private fun appScreenInsets(): WindowInsets {
    return WindowInsets(0, 0, 0, 0)
}
