package com.example.uavd.location

import com.example.uavd.geo.LatLng

/** A location fix: the position plus the reported horizontal accuracy in metres.
 *  [accuracyM] is null when the reading carries no accuracy estimate. */
data class Fix(val pos: LatLng, val accuracyM: Float?)
