package com.example.uavd.data

import kotlinx.serialization.Serializable

/**
 * Coordinates has no fixed length and is empty when missing, so check its size before indexing.
 */
@Serializable
data class PhotonGeometry(
    val coordinates: List<Double> = emptyList() // default when "coordinates" is missing
)
