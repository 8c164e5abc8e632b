package com.example.uavd.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Crowd alarm: a ring of [radiusM] around the point where users raised alarms. Only id is
 * required.
 */
@Serializable
data class CrowdAlarmDto(
    val id: String,
    val lat: Double = 0.0,
    val lon: Double = 0.0,
    @SerialName("radius_m") val radiusM: Double = 0.0,
    val confidence: Double = 0.0,
    @SerialName("updated_at") val updatedAt: String = "",
    @SerialName("expires_at") val expiresAt: String = "",
)
