/*
 * Immutable latitude/longitude pair in degrees, compared by value as a data class.
 */
package com.example.uavd.geo

data class LatLng(val lat: Double, val lng: Double)
