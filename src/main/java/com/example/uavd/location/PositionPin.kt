package com.example.uavd.location

import com.example.uavd.geo.LatLng

/**
 * One position hypothesis with its source and timestamp. [cityName] is set for
 * city-level pins.
 */
data class PositionPin(
    val pos: LatLng,
    val source: PinSource,
    val updatedAtMs: Long,
    val cityName: String? = null,
)

/** In CITY mode the city pin wins and the GPS pin (if any) is ignored; otherwise the GPS pin
 *  is used, falling back to the city pin when there is none. */
fun effectivePin(mode: PositionMode, gpsPin: PositionPin?, cityPin: PositionPin?): PositionPin? =
    if (mode == PositionMode.CITY) cityPin else gpsPin ?: cityPin

/** A GPS pin at [pos]. */
fun pinFromFix(pos: LatLng, nowMs: Long): PositionPin =
    PositionPin(pos = pos, source = PinSource.GPS, updatedAtMs = nowMs)

/** A city-level manual pin: [pos] is the city's coordinate and [name] its label. */
fun pinFromCity(pos: LatLng, name: String, nowMs: Long): PositionPin =
    PositionPin(pos = pos, source = PinSource.MANUAL, updatedAtMs = nowMs, cityName = name)
