// Stand-in for the MapLibre annotation plugin's managers (org.maplibre.android.plugins.annotation),
// written for this project: each keeps what create() made, so a run can read what the map shows.
package org.maplibre.android.plugins.annotation

import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style

abstract class AnnotationManager<O> internal constructor(mapView: MapView) {
    private val created = mutableListOf<O>()

    init { made.getOrPut(mapView) { mutableListOf() } += this }

    /** What is on the map now, in creation order. */
    val annotations: List<O> get() = created.toList()

    fun create(options: O): O = options.also { created += it }

    fun deleteAll() = created.clear()
}

@Suppress("UNUSED_PARAMETER")
class SymbolManager(mapView: MapView, map: MapLibreMap, style: Style) : AnnotationManager<SymbolOptions>(mapView) {
    var iconAllowOverlap = false
    var iconIgnorePlacement = false
    var textAllowOverlap = false
    var textIgnorePlacement = false
}

@Suppress("UNUSED_PARAMETER")
class FillManager(mapView: MapView, map: MapLibreMap, style: Style) : AnnotationManager<FillOptions>(mapView)

@Suppress("UNUSED_PARAMETER")
class LineManager(mapView: MapView, map: MapLibreMap, style: Style) : AnnotationManager<LineOptions>(mapView)

private val made = java.util.WeakHashMap<MapView, MutableList<AnnotationManager<*>>>()

/** The managers made on this view, in creation order (read-back for runs). */
val MapView.annotationManagers: List<AnnotationManager<*>> get() = made[this].orEmpty().toList()
