package com.example.uavd

import com.example.uavd.data.Geocoder
import com.example.uavd.data.SettlementHit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Поиск населённых пунктов по строке запроса вне главного потока. */
internal class GeocoderSearch(private val geocoder: Geocoder) {
    /**
     * Runs geocoder.search on Dispatchers.IO, never on the caller's dispatcher; exceptions reach
     * the caller.
     */
    suspend operator fun invoke(q: String): List<SettlementHit> =
        withContext(Dispatchers.IO) { geocoder.search(q) }
}
