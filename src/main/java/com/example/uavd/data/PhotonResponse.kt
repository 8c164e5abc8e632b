/*
 * Serializable feature list wrapper; an absent features field decodes as empty.
 */
package com.example.uavd.data

import kotlinx.serialization.Serializable

@Serializable
data class PhotonResponse(val features: List<PhotonFeature> = emptyList())
