/*
 * Immutable map settings; copy() makes variants, leaving defaults untouched.
 */
package com.example.uavd.data

data class MapConfig(
    val zoomSplit: Double = 8.0,
    val oblastRadiusM: Double = 20000.0,
)
