// Stand-in for the MapLibre annotation plugin's managers (org.maplibre.android.plugins.annotation),
// written for this project: each keeps what create() made, so a run can read what the map shows.
package org.maplibre.android.plugins.annotation

import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style

abstract class AnnotationManager<O> internal constructor() {
    private val created = mutableListOf<O>()

    /** What is on the map now, in creation order. */
    val annotations: List<O> get() = created.toList()

    fun create(options: O): O = options.also { created += it }

    fun deleteAll() = created.clear()
}

@Suppress("UNUSED_PARAMETER")
class SymbolManager(mapView: MapView, map: MapLibreMap, style: Style) : AnnotationManager<SymbolOptions>() {
    var iconAllowOverlap = false
    var iconIgnorePlacement = false
    var textAllowOverlap = false
    var textIgnorePlacement = false
}

@Suppress("UNUSED_PARAMETER")
class FillManager(mapView: MapView, map: MapLibreMap, style: Style) : AnnotationManager<FillOptions>()

@Suppress("UNUSED_PARAMETER")
class LineManager(mapView: MapView, map: MapLibreMap, style: Style) : AnnotationManager<LineOptions>()
