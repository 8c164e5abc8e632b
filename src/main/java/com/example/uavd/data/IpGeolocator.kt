package com.example.uavd.data

import com.example.uavd.geo.LatLng
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.HttpUrl.Companion.toHttpUrl

/** Parses an IP lookup response into a LatLng, or null if it is missing, non-finite or unparseable. */
fun parseIpLocation(json: String): LatLng? {
    val dto = runCatching { AppJson.decodeFromString<IpLocationDto>(json) }.getOrNull() ?: return null
    val lat = dto.latitude ?: return null
    val lon = dto.longitude ?: return null
    // Non-finite values are rejected so callers never receive a NaN or infinite position.
    if (lat.isInfinite() || lat.isNaN() || lon.isInfinite() || lon.isNaN()) return null
    return LatLng(lat, lon)
}

/**
 * Coarse location from the device's public IP. The base URL is injectable.
 * Returns null on any failure (no crash).
 */
class IpGeolocator(
    private val baseUrl: String = "https://ipapi.co",
    private val client: OkHttpClient = OkHttpClient(),
) {
    /** GET baseUrl/json/ → LatLng, or null on any error. */
    fun locate(): LatLng? {
        val url = baseUrl.toHttpUrl().newBuilder()
            .addPathSegment("json")
            .addPathSegment("")
            .build()
        // Identify the app in the User-Agent header.
        val request = Request.Builder().url(url).header("User-Agent", "uavd-android").build()
        // runCatching turns network or IO exceptions into null, and use closes the response even
        // on the early returns.
        return runCatching {
            client.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return null
                parseIpLocation(resp.body?.string() ?: return null)
            }
        }.getOrNull()
    }
}
