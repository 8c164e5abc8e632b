/*
 * Decodes client_id into clientId; either field missing from the input becomes an empty string.
 */
package com.example.uavd.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RegisterResponse(
    @SerialName("client_id") val clientId: String = "",
    val token: String = "",
)
