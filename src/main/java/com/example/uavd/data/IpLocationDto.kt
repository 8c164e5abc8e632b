package com.example.uavd.data

import kotlinx.serialization.Serializable

/** Subset of the IP lookup `/json/` response we use. Unknown fields ignored. */
@Serializable
data class IpLocationDto(
    val latitude: Double? = null,
    val longitude: Double? = null,
)
