package com.example.uavd.map

import android.graphics.PointF
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope

import com.example.uavd.data.AlertDto
import com.example.uavd.data.CrowdAlarmDto
import com.example.uavd.data.MapConfig
import com.example.uavd.data.TrackDto
import com.example.uavd.data.WaveDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.plugins.annotation.LineOptions

private val DEFAULT_TARGET = LatLng(55.7558, 37.6173)   // fallback — Москва (если своя позиция неизвестна)

/** Перерисовать треки/угрозы с учётом текущего зума и порога из MapConfig. */
private fun renderNow(
    refs: MapRefs,
    config: MapConfig,
    alerts: List<AlertDto>,
    crowds: List<CrowdAlarmDto>,
    waves: List<WaveDto>,
    showAlerts: Boolean,
    showCrowds: Boolean,
    regions: MutableState<List<Region>>,
    isOblastAlert: Boolean,
    tracks: List<TrackDto>,
    myPos: com.example.uavd.geo.LatLng?,
    clusterPx: Float,
    showTracks: Boolean,
    myPosManual: Boolean,
    showEllipse: Boolean,
    inputMode: InputMode,
) {
    // Rendering is skipped silently until the map and all annotation managers are set.
    val map = refs.map ?: return
    val symbols = refs.symbols ?: return
    val lines = refs.lines ?: return
    val zoneFills = refs.zoneFills ?: return
    val zoneLines = refs.zoneLines ?: return
    val zoneSymbols = refs.zoneSymbols ?: return
    val zoom = map.cameraPosition.zoom
    val close = zoom >= config.zoomSplit
    // These two values are what the camera-idle listener compares against, so they must be updated
    // on every render.
    refs.zoomSplit = config.zoomSplit
    refs.lastClose = close
    renderAlerts(
        zoneFills, zoneLines, zoneSymbols, alerts, crowds, waves, close,
        config.oblastRadiusM, showAlerts, showCrowds, regions.value, zoom, isOblastAlert,
    )
    renderTracks(symbols, lines, tracks, myPos, close, map, clusterPx, showTracks, myPosManual)
    // круг радиусом 7 км вокруг своей позиции в свободном режиме
    if (showEllipse && inputMode == InputMode.FREE && myPos != null) {
        lines.create(
            LineOptions()
                .withLatLngs(ellipse(myPos.lat, myPos.lng, 7000.0, 7000.0, 0.0))
                .withLineColor("#1976D2")
                .withLineOpacity(0.8f)
                .withLineWidth(2.0f)
        )
    }
}

/** Первичная настройка карты: пределы зума, стиль, слушатели камеры и кликов, позиция камеры. */
private fun onMapReady(
    refs: MapRefs,
    view: MapView,
    myPos: com.example.uavd.geo.LatLng?,
    hasLocation: MutableState<Boolean>,
    config: MapConfig,
    alerts: List<AlertDto>,
    crowds: List<CrowdAlarmDto>,
    waves: List<WaveDto>,
    showAlerts: Boolean,
    showCrowds: Boolean,
    regions: MutableState<List<Region>>,
    isOblastAlert: Boolean,
    tracks: List<TrackDto>,
    clusterPx: Float,
    showTracks: Boolean,
    myPosManual: Boolean,
    showEllipse: Boolean,
    inputMode: InputMode,
    map: MapLibreMap,
) {
    refs.map = map
    map.setMinZoomPreference(3.5)
    map.setMaxZoomPreference(18.0)
    applyMapStyle(view, map, refs) {
        renderNow(
            refs, config, alerts, crowds, waves, showAlerts, showCrowds, regions, isOblastAlert,
            tracks, myPos, clusterPx, showTracks, myPosManual, showEllipse, inputMode,
        )
    }
    // камера сдвинулась/приблизилась — перерисовать, только если пересёк порог зума
    map.addOnCameraIdleListener {
        // Redraws only when the zoom crosses config.zoomSplit in either direction; zooming or
        // panning on the same side keeps the current drawing. It compares against the values
        // renderNow stored.
        if ((map.cameraPosition.zoom >= refs.zoomSplit) != refs.lastClose) {
            refs.rerender?.invoke()
        }
    }
    map.addOnMapClickListener { pt ->
        refs.onMapTap?.invoke(pt) ?: false
    }
    val target = if (myPos != null) LatLng(myPos.lat, myPos.lng) else DEFAULT_TARGET
    // hasLocation is only ever set to true here, never reset to false.
    if (myPos != null) {
        hasLocation.value = true
    }
    // Starts at zoom 11, which lies within the 3.5–18 limits set above.
    map.cameraPosition = CameraPosition.Builder().target(target).zoom(11.0).build()
}

/** Стрелка: от своей позиции (FROM_LOCATION) или от начальной точки жеста до конца. */
private fun DrawScope.drawArrow(
    inputMode: InputMode,
    myPos: com.example.uavd.geo.LatLng?,
    refs: MapRefs,
    arrowState: ArrowState,
) {
    // In FROM_LOCATION mode the start is projected again on every draw, so it follows camera
    // moves. Without a position or a map there is no start, and no arrow is drawn.
    val start: Offset? = if (inputMode == InputMode.FROM_LOCATION) {
        val map = refs.map
        if (myPos != null && map != null) {
            val p: PointF = map.projection.toScreenLocation(LatLng(myPos.lat, myPos.lng))
            Offset(p.x, p.y)
        } else {
            null
        }
    } else {
        arrowState.start
    }
    val end = arrowState.end
    if (start != null && end != null) {
        drawLine(Color(0xFFD32F2F), start, end, strokeWidth = 10.0f, cap = StrokeCap.Round)
    }
}

private fun <T> launchFromMyPos(
    scope: CoroutineScope,
    compute: (com.example.uavd.geo.LatLng?) -> T,
    myPos: com.example.uavd.geo.LatLng?,
    refs: MapRefs,
    onResult: (T) -> Unit,
) {
    scope.launch {
        // myPos is the value captured when the coroutine was launched, not a later one.
        val result = compute(myPos)
        // The rerender runs before onResult receives the result.
        refs.rerender?.invoke()
        onResult(result)
    }
}
