/*
 * Carries one subscription's city name, latitude, longitude, scope and token for serialization.
 */
package com.example.uavd.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The city name and token use city_name and fcm_token as serialized keys.
 */
@Serializable
data class SubscriptionDto(
    @SerialName("city_name") val cityName: String,
    val lat: Double,
    val lon: Double,
    val scope: String,
    @SerialName("fcm_token") val fcmToken: String
)
