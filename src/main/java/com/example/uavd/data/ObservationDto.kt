/*
 * Holds one observation (observer position, azimuth in degrees and observation time) that
 * kotlinx.serialization maps to and from snake_case JSON keys.
 */
package com.example.uavd.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The three nullable fields default to null, so input without those keys still decodes, while the
 * other four keys must be present.
 */
@Serializable
data class ObservationDto(
    @SerialName("observer_lat")
    val lat: Double,
    @SerialName("observer_lon")
    val lon: Double,
    @SerialName("azimuth_deg")
    val azimuthDeg: Double,
    @SerialName("observed_at")
    val observedAt: String,
    @SerialName("uav_type")
    val uavType: String? = null,
    @SerialName("angular_uncertainty_deg")
    val angularUncertaintyDeg: Double? = null,
    @SerialName("pos_source")
    val posSource: String? = null,
)
