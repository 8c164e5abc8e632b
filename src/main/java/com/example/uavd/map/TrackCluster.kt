package com.example.uavd.map

/**
 * Группа треков в одном районе: центр, радиус охвата, курс и число целей.
 */
data class TrackCluster(
    val centerLat: Double,
    val centerLon: Double,
    val radiusM: Double,
    val headingDeg: Double,
    val count: Int,
)
