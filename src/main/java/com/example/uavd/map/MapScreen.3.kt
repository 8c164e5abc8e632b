package com.example.uavd.map

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.plugins.annotation.FillManager
import org.maplibre.android.plugins.annotation.LineManager
import org.maplibre.android.plugins.annotation.SymbolManager

/**
 * null stays in the list so that tracks with no type also get a registered dot icon.
 */
private val UAV_ICON_TYPES = listOf("quad", "fixed-wing", "jet", "missile", null)
private val UAV_ICON_NAMES = listOf("drone", "plane", "rocket", "jet", "balloon", "usv")

// Виды алертов, для цветов которых заранее готовятся пины и иконки зон.
private val PIN_KINDS = listOf(
    "uav_alert", "uav_danger", "uav_transit",
    "missile_alert", "missile_danger",
    "air_alert", "air_danger", "air_defence",
)

private fun dotBitmap(colorHex: String, glyph: Bitmap? = null): Bitmap {
    val size = 40
    val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor(colorHex) }
    val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 4f
    }
    // The radius is 40 / 2.6 ≈ 15.4 px, and the 4 px stroke reaches about 17.4 px, so the ring
    // stays inside the 20 px half-size.
    canvas.drawCircle(size / 2f, size / 2f, size / 2.6f, fill)
    canvas.drawCircle(size / 2f, size / 2f, size / 2.6f, ring)
    if (glyph != null) {
        val g = 18f
        val rect = RectF(size / 2f - g / 2f, size / 2f - g / 2f,
            size / 2f + g / 2f, size / 2f + g / 2f)
        canvas.drawBitmap(glyph, null, rect, null)
    }
    return bmp
}

/** Контурное кольцо цвета colorHex поверх белой подложки-обводки,
 *  с маленькой залитой точкой того же цвета в центре. */
private fun hollowDotBitmap(colorHex: String): Bitmap {
    val size = 40
    val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    val cc = Color.parseColor(colorHex)
    val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = cc
        style = Paint.Style.STROKE
        strokeWidth = 5f
    }
    val underRing = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 9f
    }
    val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = cc }
    // The 9 px white stroke goes first, and the 5 px coloured stroke on the same radius leaves a 2
    // px white edge on each side. The outer edge lands at about 19.9 px, inside the bitmap.
    canvas.drawCircle(size / 2f, size / 2f, size / 2.6f, underRing)
    canvas.drawCircle(size / 2f, size / 2f, size / 2.6f, ring)
    canvas.drawCircle(size / 2f, size / 2f, 4f, dot)
    return bmp
}

/** Пин: круг-головка с белой обводкой, под ним треугольное остриё
 *  до низа картинки. Опциональная иконка — по центру круга. */
private fun pinBitmap(colorHex: String, glyph: Bitmap? = null): Bitmap {
    val w = 96
    val h = 128
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor(colorHex) }
    val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 6f
    }
    val cx = w / 2f
    val cy = w / 2f
    // With w = 96, the head centre is at (48, 48) and r ≈ 36.9. The caret starts about 18.5 px
    // below the centre and its tip stops 4 px above the bottom edge.
    val r = w / 2.6f
    // caret
    val caret = android.graphics.Path().apply {
        moveTo(cx - r * 0.7f, cy + r * 0.5f)
        lineTo(cx + r * 0.7f, cy + r * 0.5f)
        lineTo(cx, h - 4f)
        close()
    }
    // The caret is drawn before the circle so that the head and its ring cover the caret's top
    // edge.
    canvas.drawPath(caret, fill)
    canvas.drawCircle(cx, cy, r, fill)
    canvas.drawCircle(cx, cy, r, ring)
    if (glyph != null) {
        val g = 40f
        val rect = android.graphics.RectF(
            cx - g / 2f, cy - g / 2f, cx + g / 2f, cy + g / 2f)
        canvas.drawBitmap(glyph, null, rect, null)
    }
    return bmp
}

/** Задаёт стиль карты (растровые тайлы OSM), регистрирует все иконки
 *  и создаёт менеджеры аннотаций, после чего вызывает первую отрисовку. */
private fun applyMapStyle(
    mapView: MapView, mapLibreMap: MapLibreMap,
    refs: MapRefs, rerender: () -> Unit,
) {
    mapLibreMap.setStyle(Style.Builder()
        .fromJson("""
{
  "version": 8,
  "glyphs": "asset://fonts/{fontstack}/{range}.pbf",
  "sources": {
    "osm": {
      "type": "raster",
      "tiles": ["https://tile.openstreetmap.org/{z}/{x}/{y}.png"],
      "tileSize": 256,
      "attribution": "© OpenStreetMap contributors"
    }
  },
  "layers": [ { "id": "osm", "type": "raster", "source": "osm" } ]
}
""")) { style ->
        val icRes = mapView.resources
        // Точки треков по типам БПЛА
        for (ut in UAV_ICON_TYPES) {
            val icName = uavIconName(ut)
            // When the type has no icon name, the track gets a plain dot with no glyph.
            val glyph = icName?.let { tintedIcon(icRes, it, 18, Color.WHITE) }
            style.addImage(trackIconName(ut), dotBitmap(trackColorHex(ut), glyph))
        }
        style.addImage("obs", dotBitmap("#FF6D00"))
        style.addImage("obs-manual", hollowDotBitmap("#FF6D00"))
        style.addImage("cluster", dotBitmap("#37474F"))

        val alertPinColors = PIN_KINDS.map { alertColorHex(it) }
            .distinct()
        // Each distinct base colour expands to two aged shades (ages 0 and 1). distinct() drops
        // repeats when kinds share a colour.
        val alertPinAges = alertPinColors
            .flatMap { base -> (0 until 2).map { agedColorHex(base, it) } }
            .distinct()
        val nonAlertAges = (0 until 2)
            .map { agedColorHex("#7E57C2", it) }
            .distinct()

        // Иконки зон для всех возрастных оттенков алертов и двух базовых цветов
        for (hex in (alertPinAges + listOf("#E53935", "#FFB300")).distinct()) {
            for (n in UAV_ICON_NAMES) {
                style.addImage(zoneIconImageName(hex, n), zoneIconBitmap(icRes, n, hex))
            }
        }
        // Пины для каждого возрастного оттенка алертов и каждой иконки
        for (abgr in alertPinAges) {
            for (pn in UAV_ICON_NAMES) {
                val gl = tintedIcon(icRes, pn, 40, Color.WHITE)
                style.addImage(pinIconName(abgr, pn), pinBitmap(abgr, gl))
            }
        }
        // Иконка зоны и пин «crisis» в возрастных оттенках фиолетового
        val crisisGlyph = tintedIcon(icRes, "crisis", 40, Color.WHITE)
        for (c in nonAlertAges) {
            style.addImage(zoneIconImageName(c, "crisis"), zoneIconBitmap(icRes, "crisis", c))
            style.addImage(pinIconName(c, "crisis"), pinBitmap(c, crisisGlyph))
        }

        val fillMgr = FillManager(mapView, mapLibreMap, style)
        val zoneLines = LineManager(mapView, mapLibreMap, style)
        // Overlap and placement checks are disabled, so zone icons and labels always show even
        // when they collide.
        val zoneSymbolMgr = SymbolManager(mapView, mapLibreMap, style).apply {
            iconAllowOverlap = true
            iconIgnorePlacement = true
            textAllowOverlap = true
            textIgnorePlacement = true
        }
        val symMgr = SymbolManager(mapView, mapLibreMap, style).apply {
            iconAllowOverlap = true
            iconIgnorePlacement = true
        }
        val linesMgr = LineManager(mapView, mapLibreMap, style)
        refs.zoneFills = fillMgr
        refs.zoneLines = zoneLines
        refs.zoneSymbols = zoneSymbolMgr
        refs.symbols = symMgr
        refs.lines = linesMgr
        // rerender is kept in refs so later updates can redraw with the same managers.
        refs.rerender = rerender
        // This runs only after every image is registered and every manager is stored in refs.
        rerender()   // первая отрисовка на готовом стиле
    }
}
