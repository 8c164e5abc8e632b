/*
 * A city name and coordinates plus a scope string that defaults to SCOPE_OBLAST.
 */
package com.example.uavd.data

data class PushSettings(
    val cityName: String,
    val lat: Double,
    val lon: Double,
    val scope: String = SCOPE_OBLAST,
) {
    companion object {
        const val SCOPE_CITY = "city"
        const val SCOPE_OBLAST = "oblast"
    }
}
