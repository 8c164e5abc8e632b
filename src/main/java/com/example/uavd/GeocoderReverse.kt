/*
 * Turns a coordinate into a place name by passing it to the geocoder, which may return null.
 */
package com.example.uavd

import com.example.uavd.data.Geocoder
import com.example.uavd.geo.LatLng

/** Обратное геокодирование (координаты → название пункта). */
internal class GeocoderReverse(private val geocoder: Geocoder) {
    suspend operator fun invoke(pos: LatLng): String? =
        geocoder.reverse(pos)
}
