/*
 * Holds one track as decoded by kotlinx.serialization, mapping snake_case keys such as
 * support_level and expires_at onto Kotlin properties.
 */
package com.example.uavd.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and kind are required; any other absent key decodes to its default of zero, false, empty
 * string or null.
 */
@Serializable
data class TrackDto(
    val id: String,
    val kind: String,
    @SerialName("support_level") val supportLevel: Int = 0,
    val confidence: Double = 0.0,
    val lat: Double = 0.0,
    val lon: Double = 0.0,
    @SerialName("heading_deg") val headingDeg: Double = 0.0,
    @SerialName("speed_mps") val speedMps: Double = 0.0,
    @SerialName("uav_type") val uavType: String? = null,
    @SerialName("expires_at") val expiresAt: String = "",
    val uncertainty: UncertaintyDto? = null,
    @SerialName("in_alert_zone") val inAlertZone: Boolean = false,
    @SerialName("assigned_to_me") val assignedToMe: Boolean = false,
)
