package com.example.uavd.ui

import java.time.Duration
import java.time.Instant

/** Whole minutes from [iso] (UTC) to [now], clamped ≥0; null on bad input. */
fun minutesSince(iso: String, now: Instant): Long? = try {
    Duration.between(Instant.parse(iso), now)
        .toMinutes().coerceAtLeast(0)
} catch (_: Exception) { null }

/** 0=N,1=NE,2=E,3=SE,4=S,5=SW,6=W,7=NW for any [deg], normalised to 0..360. */
fun cardinalIndex(deg: Double): Int {
    // Kotlin % keeps the dividend's sign, so adding 360 maps -90 to 270.
    val d = ((deg % 360) + 360) % 360
    // 350° rounds to 8, so % 8 wraps it back to N.
    return (Math.round(d / 45.0) % 8).toInt()
}
