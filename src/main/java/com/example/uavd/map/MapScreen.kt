package com.example.uavd.map

import com.example.uavd.data.AlertDto
import com.example.uavd.data.CrowdAlarmDto
import com.example.uavd.data.WaveDto
import java.time.Duration
import java.time.Instant
import kotlin.math.atan2
import kotlin.math.max
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.plugins.annotation.FillManager
import org.maplibre.android.plugins.annotation.FillOptions
import org.maplibre.android.plugins.annotation.LineManager
import org.maplibre.android.plugins.annotation.SymbolManager
import org.maplibre.android.plugins.annotation.SymbolOptions

// Map drawing of alert zones, crowd alarms and wave fans.
private const val CITY_ZOOM = 10.0
private const val CLUSTER_COLOR = "#37474F"
private const val CLUSTER_ICON = "cluster"
private const val CROWD_ICON_GLYPH = "crisis"
private const val DEFAULT_ZOOM = 11.0
private const val FOCUS_ZOOM = 7.5
private const val FREE_RADIUS_COLOR = "#1976D2"
private const val HEADING_VECTOR_M = 1500.0
private const val MAX_ZOOM = 18.0
private const val MIN_ZOOM = 3.5
private const val OBLAST_RADIUS_SCALE = 2.0
private const val STREET_ZOOM = 13.0

private const val OBS_ICON = "obs"
private const val OBS_ICON_MANUAL = "obs-manual"
private const val OBS_COLOR = "#FF6D00"
private const val RADAR_RINGS = 5
private const val SEARCH_ZOOM = 12.0
private const val SELF_FOCUS_ZOOM = 10.2
private const val WAVE_ALARM_MIN = 20.0
private const val WAVE_ARC_STEPS = 12
private const val WAVE_DANGER_MIN = 40.0
private const val WAVE_DANG_COLOR = "#FFB300"
private const val WAVE_FADE_MIN = 40.0
private const val WAVE_FAINT_MIN = 10.0
private const val WAVE_FAINT_ZOOM = 10.0
private const val WAVE_SECTOR_MIN = 10.0
private const val WAVE_TICK_ARC_STEPS = 20
private const val WAVE_TICK_GAP_STEPS = 2
private const val WAVE_TREV_COLOR = "#E53935"

private val UAV_ICON_TYPES = listOf("quad", "fixed-wing", "jet", "missile", null)
private val UAV_ICON_NAMES = listOf("drone", "plane", "rocket", "jet", "balloon", "usv")

private val PIN_KINDS = listOf(
    "uav_alert", "uav_danger", "uav_transit", "missile_alert", "missile_danger",
    "air_alert", "air_danger", "air_defence",
)

private val DEFAULT_TARGET = LatLng(55.7558, 37.6173)

// ─── default map style: OpenStreetMap raster tiles ───────────
private const val MAP_STYLE = """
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
"""

/** Redraws alert zones, crowd alarms and waves. Far out (close = false), non-oblast
 *  alerts and crowd alarms are drawn as pins instead of zones. */
fun renderAlerts(
    fills: FillManager, lines: LineManager, symbols: SymbolManager,
    alerts: List<AlertDto>, crowdAlarms: List<CrowdAlarmDto> = emptyList(),
    waves: List<WaveDto> = emptyList(),
    close: Boolean = true,
    oblastRadiusM: Double = 20_000.0,
    showWaves: Boolean = true,
    showOblastAlerts: Boolean = true,
    regions: List<Region>? = null,
    zoom: Double = 0.0,
    showWaveTicks: Boolean = true,
) {
    // Every call is a full redraw, so repeated calls replace the previous annotations instead of
    // stacking on them.
    fills.deleteAll(); lines.deleteAll(); symbols.deleteAll()
    val now = Instant.now()
    // Draw zones in rank order; later ones end up on top.
    val ordered = suppressDangerNearAlert(alerts)
        .sortedWith(compareBy({ zoneDrawRank(it.kind) }, { it.id }))
    // Several oblast alerts can fall in the same region. The region is filled only once, but each
    // alert still gets its own icon.
    val drawnOblastRegions = HashSet<Region>()
    for (a in ordered) {
        val oblast = isOblastAlert(a, oblastRadiusM)
        if (!showOblastAlerts && oblast) continue
        val color = alertColorHex(a.kind)
        val icon = uavIconName(a.uavType, true)!!
        val sea = a.sea
        val pLat = sea?.lat ?: a.lat
        val pLon = sea?.lon ?: a.lon
        val grey = oblast && sea == null   // oblast-wide zone keeps its base colour and full icon opacity
        val z = zoneLife(a.updatedAt, a.expiresAt, now)
        val a0 = ageAlpha(z)
        val ageColor = if (grey) color else agedColorHex(color, ageStep(z))
        // Far out, a non-oblast alert becomes a pin, and the zone fill and zone icon below are
        // skipped.
        if (!close && !oblast) {
            pin(symbols, pLat, pLon, pinIconName(ageColor, icon), a0)
            continue
        }
        // Oblast zones are drawn at twice the alert radius, so a 20 km radius becomes a 40 km
        // circle.
        val r = if (oblast) a.radiusM * 2 else drawnRadiusM(a)
        when {
            sea != null -> radarEllipse(fills, sea, ageColor, a0, 0.05f)
            oblast      -> {
                val region = regions?.let { Regions.regionForPoint(it, a.lat, a.lon) }
                if (region != null) {
                    if (drawnOblastRegions.add(region)) regionFill(fills, region, color, faint = close)
                } else {
                    oblastCircle(fills, a.lat, a.lon, r, color, faint = close)
                }
            }
            else        -> radarCircle(fills, a.lat, a.lon, r, ageColor, a0, 0.05f)
        }
        symbols.create(
            SymbolOptions().withLatLng(LatLng(pLat, pLon))
                .withIconImage(zoneIconImageName(ageColor, icon))
                .withIconOpacity((if (oblast) 0.8f else 0.9f) * (if (grey) 1f else a0)))
    }
    for (c in crowdAlarms) {
        val z = zoneLife(c.updatedAt, c.expiresAt, now)
        val a0 = ageAlpha(z)
        val color = agedColorHex("#7E57C2", ageStep(z))   // deep purple — distinct from obs/threats
        if (!close) {
            // Far zoom: a small pin only.
            pin(symbols, c.lat, c.lon, pinIconName(color, CROWD_ICON_GLYPH), a0)
        } else {
            // Zone = a crowd ring of radiusM around the point, the crisis glyph
            // at its centre. Opacity scales with confidence.
            val crowdOp = (0.4f + 0.6f * c.confidence.toFloat()).coerceIn(0.4f, 1f)
            radarCircle(fills, c.lat, c.lon, c.radiusM, color, crowdOp * a0)
            symbols.create(
                SymbolOptions().withLatLng(LatLng(c.lat, c.lon))
                    .withIconImage(zoneIconImageName(color, CROWD_ICON_GLYPH))
                    .withIconOpacity(0.9f * a0))
        }
    }
    if (showWaves) for (w in waves) {
        drawWave(fills, lines, symbols, w, now, zoom, showWaveTicks)
        waveIcon(symbols, w, now)
    }
}

/** Number of bands each wave belt is split into. */
private const val WAVE_TREV_SECTORS = 2
private const val WAVE_DANG_SECTORS = 5

/** Feather rings drawn outer→inner: spread scale, opacity weight. */
private val WAVE_FEATHER = listOf(
    1.0 to 0.42f,    // outer — the fan's fading edge
    0.72 to 0.34f,
    0.42 to 0.30f,   // inner — overlapping rings make the core densest
)

/** Image name of a zone's kind icon in the given colour. */
private fun zoneIconImageName(colorHex: String, icon: String): String =
    "uav-icon-$colorHex-$icon"

private fun waveIcon(symbols: SymbolManager, w: WaveDto, now: Instant) {
    // A wave that has expired, or whose expiry cannot be parsed, gets no icon.
    val age = waveAlpha(w, now); if (age <= 0f) return
    // The wave "centre": midway between the near edge of the first belt and
    // the far edge of the danger belt, along the axis.
    val centerM = (w.trevNearM.coerceAtLeast(0.0) + w.dangFarM) / 2.0
    if (centerM <= 0.0) return
    val c = destination(w.apexLat, w.apexLon, w.axisDeg, centerM)
    // The icon takes the danger colour once the centre reaches the danger belt.
    val color = if (centerM >= w.dangNearM) WAVE_DANG_COLOR else WAVE_TREV_COLOR
    symbols.create(
        SymbolOptions().withLatLng(LatLng(c.lat, c.lon))
            .withIconImage(zoneIconImageName(color, uavIconName(w.uavType, true)!!))
            .withIconOpacity(age))
}

/** How threat progress is marked along the wave axis at a given zoom, or
 *  null when no ticks are drawn (below zoom 5). */
private fun waveTickTier(zoom: Double): WaveTickTier? = when {
    // Tiers are tested from the highest zoom down, because zoom 7 also satisfies the lower test.
    zoom >= 7.0 -> WaveTickTier.Step(20.0, 20.0)
    zoom >= 5.0 -> WaveTickTier.Sparse(listOf(20.0, 60.0))
    else -> null
}

private fun drawWave(fills: FillManager, lines: LineManager, symbols: SymbolManager,
    w: WaveDto, now: Instant, zoom: Double, showTicks: Boolean) {
    val alpha = waveAlpha(w, now); if (alpha <= 0f) return
    // From zoom 10 up, each belt is one flat sector and no ticks are drawn.
    val faint = zoom >= WAVE_FAINT_ZOOM   // up close the wave is a faint sketch
    // the first belt first, the danger belt on top
    waveZone(fills, w, w.trevNearM, w.trevFarM, WAVE_TREV_COLOR, WAVE_TREV_SECTORS, alpha, faint)
    // The danger belt's far bands fade out further than the first belt's.
    waveZone(fills, w, w.dangNearM, w.dangFarM, WAVE_DANG_COLOR, WAVE_DANG_SECTORS, alpha, faint,
        farOp = 0.03f)
    if (!faint && showTicks) waveTicks(lines, symbols, w, alpha, zoom)
}

/**
 * Minutes left divided by 40. For example, 20 minutes left gives 0.5 and 60 minutes gives 1.0. A
 * past expiry or an unparseable time gives 0, which hides the wave.
 */
private fun waveAlpha(w: WaveDto, now: Instant): Float = try {
    ((Duration.between(now, Instant.parse(w.expiresAt)).toMillis() / 60_000.0)
        / WAVE_FADE_MIN).coerceIn(0.0, 1.0).toFloat()
} catch (_: Exception) { 0f }

/** Fills the belt between rNear and rFar: one faint sector up close, otherwise
 *  `bands` feathered bands whose opacity drops from near to far. */
private fun waveZone(fills: FillManager, w: WaveDto, rNear: Double, rFar: Double, colorHex: String,
    bands: Int, alpha: Float, faint: Boolean = false, farOp: Float = 0.14f) {
    // A belt whose far edge is at or behind the apex is not drawn. A near edge behind the apex is
    // moved up to the apex.
    if (rFar <= 0.0) return
    val near = rNear.coerceAtLeast(0.0)
    if (faint) {
        fills.create(
            FillOptions()
                .withLatLngs(listOf(sectorRing(w, near, rFar, 1.0)))
                .withFillColor(colorHex)
                .withFillOpacity((0.1f * alpha).coerceIn(0.02f, 0.6f)))
        return
    }
    for (i in 0 until bands) {
        val span = rFar - near
        // The belt is split into equal bands. For example, near 0, far 10000 and 5 bands make band
        // 1 span 2000–4000 m.
        val bandIn = span * i / bands + near
        val bandOut = span * (i + 1) / bands + near
        // Opacity falls linearly from 0.34 at the nearest band to farOp at the farthest. For
        // example, with 5 bands and farOp 0.03, band 2 gets 0.185 × alpha.
        val bandOp = (0.34f - (0.34f - farOp) * (i.toFloat() / (bands - 1))) * alpha
        // Each band is drawn as three overlapping rings of shrinking width, so the core along the
        // axis builds up the most opacity.
        for ((ws, weight) in WAVE_FEATHER) {
            // The 0.05 × alpha floor keeps the far bands visible, and the clamp bounds every ring
            // to 0.02–0.6.
            fills.create(
                FillOptions()
                    .withLatLngs(listOf(sectorRing(w, bandIn, bandOut, ws)))
                    .withFillColor(colorHex)
                    .withFillOpacity((weight * bandOp + 0.05f * alpha).coerceIn(0.02f, 0.6f)))
        }
    }
}

/** Half-width of the wave fan at distance r from the apex, scaled by ws. */
private fun halfWidthAt(w: WaveDto, r: Double, ws: Double): Double =
    max(w.halfMinM, r.coerceAtLeast(0.0) * w.spread) * ws

/** Angle in degrees between the axis and the fan's edge at distance r. */
private fun edgeAngAt(w: WaveDto, r: Double, ws: Double): Double {
    // With halfMinM 500, spread 0.2 and r 10000 m, the half-width is 2000 m and the edge angle is
    // about 11.3°.
    val rr = r.coerceAtLeast(1.0)
    return Math.toDegrees(atan2(halfWidthAt(w, rr, ws), rr))
}

/** `steps + 1` points on the arc of radius r around the apex, from axis−ang to axis+ang. */
private fun arcPts(w: WaveDto, r: Double, ang: Double,
                   steps: Int = WAVE_ARC_STEPS): List<LatLng> {
    // A negative radius collapses the arc onto the apex.
    val rr = r.coerceAtLeast(0.0)
    return (0..steps).map {
        // Bearings are evenly spaced. For example, axis 90°, ang 10° and 12 steps run from 80° to
        // 100° in steps of about 1.67°.
        val brg = w.axisDeg - ang + 2 * ang * it / steps
        destination(w.apexLat, w.apexLon, brg, rr).let { p -> LatLng(p.lat, p.lng) }
    }
}
