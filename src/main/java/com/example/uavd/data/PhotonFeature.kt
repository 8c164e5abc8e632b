package com.example.uavd.data

import kotlinx.serialization.Serializable

/**
 * Geometry stays null when absent, but properties is never null, so callers can read it directly.
 */
@Serializable
data class PhotonFeature(
    val geometry: PhotonGeometry? = null,
    val properties: PhotonProperties = PhotonProperties() // default when "properties" is missing
)
