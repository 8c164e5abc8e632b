/*
 * Holds one decoded snapshot message: its type plus track, alert, crowd alarm and wave lists.
 */
package com.example.uavd.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Any list missing from the input decodes as an empty list.
 */
@Serializable
data class SnapshotDto(
    val type: String,
    val tracks: List<TrackDto> = emptyList(),
    val alerts: List<AlertDto> = emptyList(),
    @SerialName("crowd_alarms") val crowdAlarms: List<CrowdAlarmDto> = emptyList(),
    val waves: List<WaveDto> = emptyList()
)
