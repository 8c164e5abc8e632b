/*
 * Plain mutable holder for the MapLibre map, its annotation managers and two callbacks; each
 * nullable field stays null until some caller assigns it.
 */
package com.example.uavd.map

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.plugins.annotation.FillManager
import org.maplibre.android.plugins.annotation.LineManager
import org.maplibre.android.plugins.annotation.SymbolManager

/** Ссылки на карту и её менеджеры аннотаций (не реактивные, хранятся в holder). */
internal class MapRefs {
    /**
     * While this is null, locateAndRecenter skips moving the camera.
     */
    var map: MapLibreMap? = null
    var symbols: SymbolManager? = null
    var zoneSymbols: SymbolManager? = null
    var zoneFills: FillManager? = null
    var zoneLines: LineManager? = null
    /**
     * Starts at 9.0.
     */
    var zoomSplit: Double = 9.0
    var lastClose: Boolean? = null
    var rerender: (() -> Unit)? = null      // коллбэк перерисовки
    var onMapTap: ((LatLng) -> Boolean)? = null
    var lines: LineManager? = null
}
