// Stand-in for MapLibre's MapView (org.maplibre.android.maps), written for this project:
// a plain View with a light background in place of the native renderer.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import kotlin.math.hypot

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}

class MapView(context: Context) : View(context) {
    /** The one map this view shows (read-back for runs; the app receives it via [getMapAsync]). */
    val mapLibreMap = MapLibreMap(this)
    private var downX = 0f
    private var downY = 0f

    init {
        setBackgroundColor(Color.rgb(0xE8, 0xEC, 0xEF))
    }

    fun onCreate(savedInstanceState: Bundle?) {}

    /** Hands the map over on the main looper, as the real view does once it is ready. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(mapLibreMap) }
    }

    /** A tap (down and up within a few pixels) becomes a map click at that screen point. */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> { downX = event.x; downY = event.y }
            MotionEvent.ACTION_UP -> if (hypot(event.x - downX, event.y - downY) < TAP_SLOP_PX) {
                mapLibreMap.click(mapLibreMap.projection.fromScreenLocation(PointF(event.x, event.y)))
            }
        }
        return true
    }

    private companion object {
        const val TAP_SLOP_PX = 24f
    }
}
