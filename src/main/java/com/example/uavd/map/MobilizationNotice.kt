package com.example.uavd.map

import com.example.uavd.geo.LatLng

/**
 * Pure domain model for a mobilization-event notice.
 */
data class MobilizationNotice(
    val id: String,
    val kind: String,
    val center: LatLng,
    val uavType: String? = null,
)
