/*
 * Private suspending helper that passes the query unchanged to the geocoder's search.
 */
package com.example.uavd.map

import com.example.uavd.data.Geocoder

private suspend fun searchSettlements(geocoder: Geocoder, q: String) = geocoder.search(q)
