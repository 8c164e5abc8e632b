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
