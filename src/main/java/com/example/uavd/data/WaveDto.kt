package com.example.uavd.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Описание клина волны.
 */
@Serializable
data class WaveDto(
    val id: String,
    val kind: String = "alarm",
    @SerialName("uav_type") val uavType: String? = null,
    @SerialName("apex_lat") val apexLat: Double = 0.0,
    @SerialName("apex_lon") val apexLon: Double = 0.0,
    @SerialName("axis_deg") val axisDeg: Double = 0.0,
    @SerialName("half_min_m") val halfMinM: Double = 0.0,
    val spread: Double = 0.0,
    @SerialName("trev_near_m") val trevNearM: Double = 0.0,
    @SerialName("trev_far_m") val trevFarM: Double = 0.0,
    @SerialName("dang_near_m") val dangNearM: Double = 0.0,
    @SerialName("dang_far_m") val dangFarM: Double = 0.0,
    @SerialName("expires_at") val expiresAt: String = "",
)
