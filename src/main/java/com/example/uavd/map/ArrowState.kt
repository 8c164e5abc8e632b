package com.example.uavd.map

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset

/** Состояние стрелки на карте: начальная и конечная экранные точки. */
class ArrowState {

    /**
     * This is Compose state, so readers recompose when it is set. It stays null until assigned.
     */
    var start by mutableStateOf<Offset?>(null)

    var end by mutableStateOf<Offset?>(null)
}
