// Stand-in for MapLibre's LatLng (org.maplibre.android.geometry), written for this project.
package org.maplibre.android.geometry

/** A geographic position in degrees. */
data class LatLng(val latitude: Double, val longitude: Double)
