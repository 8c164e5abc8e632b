/*
 * Serializable record of a centre point, two semi-axis lengths in metres and an orientation in
 * degrees; missing JSON fields decode as 0.0.
 */
package com.example.uavd.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SeaZoneDto(
    val lat: Double = 0.0,
    val lon: Double = 0.0,
    @SerialName("semi_major_m") val semiMajorM: Double = 0.0,
    @SerialName("semi_minor_m") val semiMinorM: Double = 0.0,
    @SerialName("orientation_deg") val orientationDeg: Double = 0.0,
)
