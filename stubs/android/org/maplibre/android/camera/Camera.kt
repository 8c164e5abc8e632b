// Stand-in for MapLibre's camera classes (org.maplibre.android.camera), written for this project.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng

/** Where the camera looks: centre, zoom, bearing (degrees clockwise from north) and tilt. */
data class CameraPosition(
    val target: LatLng,
    val zoom: Double,
    val tilt: Double,
    val bearing: Double,
) {
    class Builder() {
        private var target = LatLng(0.0, 0.0)
        private var zoom = 0.0
        private var tilt = 0.0
        private var bearing = 0.0

        constructor(previous: CameraPosition) : this() {
            target = previous.target; zoom = previous.zoom
            tilt = previous.tilt; bearing = previous.bearing
        }

        fun target(target: LatLng) = apply { this.target = target }
        fun zoom(zoom: Double) = apply { this.zoom = zoom }
        fun tilt(tilt: Double) = apply { this.tilt = tilt }
        fun bearing(bearing: Double) = apply { this.bearing = bearing }
        fun build() = CameraPosition(target, zoom, tilt, bearing)
    }
}

/** A camera change: turns the current position into the new one. */
fun interface CameraUpdate {
    fun positionFrom(current: CameraPosition): CameraPosition
}

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Double) = CameraUpdate {
        CameraPosition.Builder(it).target(latLng).zoom(zoom).build()
    }

    @JvmStatic
    fun newCameraPosition(position: CameraPosition) = CameraUpdate { position }

    @JvmStatic
    fun zoomIn() = CameraUpdate { CameraPosition.Builder(it).zoom(it.zoom + 1.0).build() }

    @JvmStatic
    fun zoomOut() = CameraUpdate { CameraPosition.Builder(it).zoom(it.zoom - 1.0).build() }
}
