package com.example.uavd.geo

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Initial bearing from [from] to [to] in degrees, normalised to [0, 360). 0 = due North,
 * 90 = due East. Standard great-circle formula.
 */
fun bearingDegrees(from: LatLng, to: LatLng): Double {
    val lat1 = Math.toRadians(from.lat)
    val lat2 = Math.toRadians(to.lat)
    val dLng = Math.toRadians(to.lng - from.lng)
    val y = sin(dLng) * cos(lat2)
    val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLng)
    val deg = Math.toDegrees(atan2(y, x))
    // atan2 yields degrees in (-180, 180]. For example, -90 becomes 270, which is due West.
    return if (deg < 0) deg + 360.0 else deg
}
