package com.example.uavd.ui

import kotlin.math.abs

/** Display order for the UAV-type chips. */
val UAV_TYPE_ORDER = listOf(UavType.QUAD, UavType.FIXED_WING, UavType.JET, UavType.UNKNOWN)

/** Server wire code for the report: the type's code, or null for UNKNOWN. */
fun uavTypeWire(type: UavType): String? = type.wire

/** Report time presets, in minutes. */
val REPORT_MINUTE_STOPS = listOf(0L, 1L, 2L, 3L, 4L, 5L, 10L, 15L)

/** Index of the preset closest to [seconds]; the first one wins on ties. */
fun reportStopIndex(seconds: Long): Int {
    // 450 s is 150 s from both 5 and 10 min, and minByOrNull keeps the first, index 5. The ?: 0
    // applies only to an empty list.
    return REPORT_MINUTE_STOPS.indices.minByOrNull {
        abs(REPORT_MINUTE_STOPS[it] * 60 - seconds)
    } ?: 0
}

/** Seconds represented by a stop position; the index is clamped to the valid range. */
fun reportStopSeconds(index: Int): Long =
    REPORT_MINUTE_STOPS[index.coerceIn(0, REPORT_MINUTE_STOPS.size - 1)] * 60

/** Under a minute -> "just now"; otherwise whole minutes. */
fun timeAgoLabel(seconds: Long): String {
    // Negative inputs also land here.
    if (seconds < 60) return "только что"
    // Integer division floors, so 119 s shows 1 minute.
    return "${seconds / 60} мин назад"
}
