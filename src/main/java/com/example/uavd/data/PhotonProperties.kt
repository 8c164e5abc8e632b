package com.example.uavd.data

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so a missing key still deserializes without an error.
 */
@Serializable
data class PhotonProperties(
    val name: String? = null,       // place name (optional)
    val countrycode: String? = null, // country code (optional)
    val state: String? = null
)
