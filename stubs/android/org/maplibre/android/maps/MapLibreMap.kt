// Stand-in for MapLibre's MapLibreMap and Projection (org.maplibre.android.maps), written for
// this project: the camera is plain state, the projection is Web-Mercator maths from it.
package org.maplibre.android.maps

import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sinh
import kotlin.math.tan

class MapLibreMap internal constructor(internal val view: MapView) {
    fun interface OnCameraIdleListener { fun onCameraIdle() }
    fun interface OnMapClickListener { fun onMapClick(point: LatLng): Boolean }

    private val idleListeners = mutableListOf<OnCameraIdleListener>()
    private val clickListeners = mutableListOf<OnMapClickListener>()
    private var minZoom = 0.0
    private var maxZoom = 25.5
    private var camera = CameraPosition(LatLng(0.0, 0.0), 0.0, 0.0, 0.0)

    /** The loaded style, or null before [setStyle] has finished. */
    var style: Style? = null
        private set

    val projection = Projection(this)

    /** Setting it moves the camera at once (zoom kept within the preferences), then reports idle. */
    var cameraPosition: CameraPosition
        get() = camera
        set(value) = moveTo(value)

    /** Loads the style on the main looper (as the real map does, after the current work). */
    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded) {
        val loaded = Style(builder.json)
        Handler(Looper.getMainLooper()).post {
            style = loaded
            callback.onStyleLoaded(loaded)
        }
    }

    fun setMinZoomPreference(minZoom: Double) {
        this.minZoom = minZoom
        if (camera.zoom < minZoom) moveTo(camera)
    }

    fun setMaxZoomPreference(maxZoom: Double) {
        this.maxZoom = maxZoom
        if (camera.zoom > maxZoom) moveTo(camera)
    }

    fun addOnCameraIdleListener(listener: OnCameraIdleListener) { idleListeners += listener }

    fun addOnMapClickListener(listener: OnMapClickListener) { clickListeners += listener }

    /** No animation here: the camera jumps to the end position and the idle listeners run. */
    fun animateCamera(update: CameraUpdate) = moveTo(update.positionFrom(camera))

    /** Delivers a map click at [point] to the click listeners, in the order they were added,
     *  until one consumes it; returns whether one did. */
    fun click(point: LatLng): Boolean = clickListeners.toList().any { it.onMapClick(point) }

    private fun moveTo(position: CameraPosition) {
        camera = CameraPosition.Builder(position)
            .zoom(position.zoom.coerceIn(minZoom, maxOf(minZoom, maxZoom))).build()
        idleListeners.toList().forEach { it.onCameraIdle() }
    }
}

/** Screen pixels <-> LatLng for the current camera: Web Mercator with a 512-px world at zoom 0
 *  (scaled by the screen density, as MapLibre does), the camera target at the view's centre,
 *  the screen turned by the camera bearing. Tilt is not modelled. */
class Projection internal constructor(private val map: MapLibreMap) {
    private fun worldSizePx(zoom: Double): Double =
        TILE_SIZE * 2.0.pow(zoom) * map.view.resources.displayMetrics.density

    private fun worldX(lon: Double, world: Double) = (lon + 180.0) / 360.0 * world

    private fun worldY(lat: Double, world: Double): Double {
        val phi = Math.toRadians(lat.coerceIn(-MAX_LAT, MAX_LAT))
        return (1.0 - ln(tan(PI / 4 + phi / 2)) / PI) / 2.0 * world
    }

    fun toScreenLocation(latLng: LatLng): PointF {
        val cam = map.cameraPosition
        val world = worldSizePx(cam.zoom)
        val dx = worldX(latLng.longitude, world) - worldX(cam.target.longitude, world)
        val dy = worldY(latLng.latitude, world) - worldY(cam.target.latitude, world)
        val b = Math.toRadians(cam.bearing)
        val sx = dx * cos(b) + dy * sin(b)
        val sy = -dx * sin(b) + dy * cos(b)
        return PointF((map.view.width / 2.0 + sx).toFloat(), (map.view.height / 2.0 + sy).toFloat())
    }

    fun fromScreenLocation(point: PointF): LatLng {
        val cam = map.cameraPosition
        val world = worldSizePx(cam.zoom)
        val sx = point.x - map.view.width / 2.0
        val sy = point.y - map.view.height / 2.0
        val b = Math.toRadians(cam.bearing)
        val x = worldX(cam.target.longitude, world) + sx * cos(b) - sy * sin(b)
        val y = worldY(cam.target.latitude, world) + sx * sin(b) + sy * cos(b)
        val lon = x / world * 360.0 - 180.0
        val lat = Math.toDegrees(atan(sinh(PI * (1.0 - 2.0 * y / world))))
        return LatLng(lat, lon)
    }

    /** Ground metres covered by one screen pixel at [latitude] for the current zoom. */
    fun getMetersPerPixelAtLatitude(latitude: Double): Double =
        cos(Math.toRadians(latitude)) * 2 * PI * EARTH_RADIUS_M / worldSizePx(map.cameraPosition.zoom)

    private companion object {
        const val TILE_SIZE = 512.0
        const val EARTH_RADIUS_M = 6378137.0
        const val MAX_LAT = 85.0511287798066
    }
}
