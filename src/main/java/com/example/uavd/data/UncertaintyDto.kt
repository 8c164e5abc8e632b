package com.example.uavd.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Position uncertainty ellipse of a track; semi-axes in metres, orientation from north. */
@Serializable
data class UncertaintyDto(
    @SerialName("semi_major_m") val semiMajorM: Double = 0.0,
    @SerialName("semi_minor_m") val semiMinorM: Double = 0.0,
    @SerialName("orientation_deg") val orientationDeg: Double = 0.0,
)
