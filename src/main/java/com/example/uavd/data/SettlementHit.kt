/*
 * Value holding a settlement's name, optional region, country code and position.
 */
package com.example.uavd.data

import com.example.uavd.geo.LatLng

data class SettlementHit(
    val name: String,
    val region: String?,
    val countryCode: String,
    val pos: LatLng,
)
