/*
 * Describes one alert as decoded by kotlinx.serialization, mapping snake_case JSON keys to the
 * camelCase properties below.
 */
package com.example.uavd.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and kind are required; absent numbers decode as 0.0, absent strings as empty, and
 * direction, UAV type and sea zone as null.
 */
@Serializable
data class AlertDto(
    val id: String,
    val kind: String,
    val lat: Double = 0.0,
    val lon: Double = 0.0,
    @SerialName("radius_m") val radiusM: Double = 0.0,
    @SerialName("direction_deg") val directionDeg: Double? = null,
    @SerialName("uav_type") val uavType: String? = null,
    @SerialName("expires_at") val expiresAt: String = "",
    @SerialName("area_name") val areaName: String = "",
    @SerialName("raw_text") val rawText: String = "",
    @SerialName("started_at") val startedAt: String = "",
    @SerialName("updated_at") val updatedAt: String = "",
    val sea: SeaZoneDto? = null,
)
