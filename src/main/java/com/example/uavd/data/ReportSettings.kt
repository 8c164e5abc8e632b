package com.example.uavd.data

import com.example.uavd.map.InputMode
import com.example.uavd.ui.UavType

/** Настройки отчёта: тип БПЛА, сколько секунд назад, режим ввода точки. */
data class ReportSettings(
    val uavType: UavType = UavType.QUAD,
    val secondsAgo: Long = 0,
    val inputMode: InputMode = InputMode.FROM_LOCATION,
)
