package com.example.uavd.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Mobilization alarm at the own position, without a bearing (POST /v1/alarms). */
@Serializable
data class AlarmReportDto(
    val lat: Double,
    val lon: Double,
    @SerialName("observed_at")
    val observedAt: String,
    @SerialName("pos_source")
    val posSource: String? = null,
    val kind: String? = null,
)
