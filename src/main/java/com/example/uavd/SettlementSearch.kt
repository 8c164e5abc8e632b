/*
 * Passes the query unchanged to the geocoder and returns its settlement hits.
 */
package com.example.uavd

import com.example.uavd.data.Geocoder
import com.example.uavd.data.SettlementHit

suspend fun settlementSearch(geocoder: Geocoder, q: String): List<SettlementHit> =
    geocoder.search(q)
