package com.example.uavd.data

import com.example.uavd.Config
import com.example.uavd.geo.LatLng
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

const val MAX_SUGGESTIONS = 5

/** OSM tags that denote settlements. */
internal val SETTLEMENT_TAGS = listOf("place:city", "place:town", "place:village")

/**
 * parseSettlements drops any hit whose uppercased country code is not in this set.
 */
private val ALLOWED_COUNTRIES = setOf("UA", "RU")

/**
 * Reads Photon's GeoJSON response and returns the first feature with a non-blank
 * `properties.name`, or null if there is none or parsing fails.
 */
fun parseReverse(json: String): String? {
    // Malformed JSON yields null instead of throwing.
    val response = runCatching { AppJson.decodeFromString<PhotonResponse>(json) }.getOrNull() ?: return null
    return response.features
        .firstNotNullOfOrNull { it.properties.name?.takeIf { n -> n.isNotBlank() } }
}

/**
 * Parses a search-by-name response into up to [MAX_SUGGESTIONS] settlement hits.
 * Skips unnamed, outside-UA/RU and malformed features.
 */
fun parseSettlements(json: String): List<SettlementHit> {
    val response = runCatching { AppJson.decodeFromString<PhotonResponse>(json) }.getOrNull() ?: return emptyList()
    // Filtering happens before the cap, so skipped features don't use up any of the
    // MAX_SUGGESTIONS slots.
    return response.features.mapNotNull { f ->
        val name = f.properties.name?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
        // Normalize the country code so a lowercase one from Photon doesn't slip.
        val cc = f.properties.countrycode?.uppercase() ?: return@mapNotNull null
        val coords = f.geometry?.coordinates
        // A missing, short or non-finite coordinate pair drops the hit instead of producing an
        // invalid LatLng.
        if (cc !in ALLOWED_COUNTRIES || coords == null || coords.size < 2 ||
            coords[0].isInfinite() || coords[0].isNaN() ||
            coords[1].isInfinite() || coords[1].isNaN()) return@mapNotNull null
        // GeoJSON coordinates are [lon, lat].
        SettlementHit(name, f.properties.state, cc, LatLng(coords[1], coords[0]))
    }.take(MAX_SUGGESTIONS)
}

/**
 * Settlement search and reverse geocoding against Photon (`/api`, `/reverse`). Blocking: call it
 * off the main thread. Returns empty or null on any failure.
 */
class Geocoder(
    private val baseUrl: String = Config.PHOTON_URL,
    private val client: OkHttpClient = OkHttpClient(),
) {
    /** GET baseUrl/api?q=… → up to [MAX_SUGGESTIONS] UA/RU settlements. */
    fun search(q: String): List<SettlementHit> {
        val url = baseUrl.toHttpUrl().newBuilder().addPathSegment("api")
            .addQueryParameter("q", q)
            .addQueryParameter("limit", "15")
            .apply { SETTLEMENT_TAGS.forEach { addQueryParameter("osm_tag", it) } }
            .build()
        return get(url)?.let(::parseSettlements).orEmpty()
    }

    /** GET baseUrl/reverse?lat=…&lon=… → name of the nearest place, or null. */
    fun reverse(pos: LatLng): String? {
        val url = baseUrl.toHttpUrl().newBuilder().addPathSegment("reverse")
            .addQueryParameter("lat", pos.lat.toString())
            .addQueryParameter("lon", pos.lng.toString())
            .build()
        return get(url)?.let(::parseReverse)
    }

    private fun get(url: HttpUrl): String? {
        val request = Request.Builder().url(url).header("User-Agent", "uavd-android").build()
        return runCatching {
            client.newCall(request).execute().use { resp -> if (resp.isSuccessful) resp.body?.string() else null }
        }.getOrNull()
    }
}
