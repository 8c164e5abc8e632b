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
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import com.example.uavd.R
import com.example.uavd.data.SeaZoneDto
import com.example.uavd.data.TrackDto
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.plugins.annotation.LineOptions
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import android.graphics.PointF
import android.widget.Toast
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color as ComposeColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.uavd.data.Geocoder
import com.example.uavd.data.MapConfig
import com.example.uavd.geo.LatLng as GeoLatLng
import com.example.uavd.ui.SettlementSearchBar
import com.example.uavd.ui.theme.StatusBadBright
import com.example.uavd.ui.theme.StatusOkBright
import com.example.uavd.ui.theme.overlayContainerColor
import com.example.uavd.ui.theme.overlayContentColor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng as MlLatLng
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlinx.coroutines.CoroutineScope
import androidx.compose.ui.res.stringResource
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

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
        val keepBaseColor = oblast && sea == null   // oblast-wide zone keeps its base colour and full icon opacity
        val z = zoneLife(a.updatedAt, a.expiresAt, now)
        val alpha = ageAlpha(z)
        val ageColor = if (keepBaseColor) color else agedColorHex(color, ageStep(z))
        // Far out, a non-oblast alert becomes a pin, and the zone fill and zone icon below are
        // skipped.
        if (!close && !oblast) {
            pin(symbols, pLat, pLon, pinIconName(ageColor, icon), alpha)
            continue
        }
        // Oblast zones are drawn at twice the alert radius, so a 20 km radius becomes a 40 km
        // circle.
        val r = if (oblast) a.radiusM * OBLAST_RADIUS_SCALE else drawnRadiusM(a)
        when {
            sea != null -> radarEllipse(fills, sea, ageColor, alpha, 0.05f)
            oblast      -> {
                val region = regions?.let { Regions.regionForPoint(it, a.lat, a.lon) }
                if (region != null) {
                    if (drawnOblastRegions.add(region)) regionFill(fills, region, color, faint = close)
                } else {
                    oblastCircle(fills, a.lat, a.lon, r, color, faint = close)
                }
            }
            else        -> radarCircle(fills, a.lat, a.lon, r, ageColor, alpha, 0.05f)
        }
        symbols.create(
            SymbolOptions().withLatLng(LatLng(pLat, pLon))
                .withIconImage(zoneIconImageName(ageColor, icon))
                .withIconOpacity((if (oblast) 0.8f else 0.9f) * (if (keepBaseColor) 1f else alpha)))
    }
    for (c in crowdAlarms) {
        val z = zoneLife(c.updatedAt, c.expiresAt, now)
        val alpha = ageAlpha(z)
        val color = agedColorHex("#7E57C2", ageStep(z))   // deep purple — distinct from obs/threats
        if (!close) {
            // Far zoom: a small pin only.
            pin(symbols, c.lat, c.lon, pinIconName(color, CROWD_ICON_GLYPH), alpha)
        } else {
            // Zone = a crowd ring of radiusM around the point, the crisis glyph
            // at its centre. Opacity scales with confidence.
            val crowdOp = (0.4f + 0.6f * c.confidence.toFloat()).coerceIn(0.4f, 1f)
            radarCircle(fills, c.lat, c.lon, c.radiusM, color, crowdOp * alpha)
            symbols.create(
                SymbolOptions().withLatLng(LatLng(c.lat, c.lon))
                    .withIconImage(zoneIconImageName(color, CROWD_ICON_GLYPH))
                    .withIconOpacity(0.9f * alpha))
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
    val alpha = waveAlpha(w, now); if (alpha <= 0f) return
    // The wave "centre": midway between the near edge of the first belt and
    // the far edge of the danger belt, along the axis.
    val centerM = (w.trevNearM.coerceAtLeast(0.0) + w.dangFarM) / 2.0
    if (centerM <= 0.0) return
    val c = destination(w.apexLat, w.apexLon, w.axisDeg, centerM)
    // The icon takes the danger colour once the centre reaches the danger belt.
    val color = if (centerM >= w.dangNearM) WAVE_DANG_COLOR else WAVE_TREV_COLOR
    symbols.create(
        SymbolOptions().withLatLng(LatLng(c.lat, c.lng))
            .withIconImage(zoneIconImageName(color, uavIconName(w.uavType, true)!!))
            .withIconOpacity(alpha))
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

// ─── Wave-line ticks ──────────────────────────────────────────────────────────

private fun waveTicks(lines: LineManager, symbols: SymbolManager, w: WaveDto, alpha: Float, zoom: Double) {
    // Without a tier for this zoom no ticks are drawn at all.
    val tier = waveTickTier(zoom) ?: return
    val trev = w.trevNearM.coerceAtLeast(0.0); val dangFar = w.dangFarM
    // The channel from trev to dangFar is split into 70 minutes. For example, trev 0 m and dangFar
    // 7000 m give 100 m per minute, so minute 30 sits at 3000 m.
    val perMin = (dangFar - trev) / 70.0; if (perMin <= 0) return   // guard: no ticks on an empty channel
    fun drawTick(minute: Double, withLabel: Boolean) {
        val r = trev + perMin * minute
        // The 1 m slack keeps ticks that land on the channel edges after rounding.
        if (r > dangFar + 1 || r < trev - 1) return   // label/tick only inside the channel
        val col = if (r <= w.dangNearM + 1) WAVE_TREV_COLOR else WAVE_DANG_COLOR   // red before the danger belt, amber within it
        val a = edgeAngAt(w, r, 1.0)                  // edge-constrained bearing at this range
        val op = 0.95f * alpha
        // Minute 20 is the zero point of the labels ("minute - 20"), so it is drawn as a plain arc
        // with no number.
        if (withLabel && minute != 20.0) {
            // Break the lateral arc around the label point so it gives the minute number room.
            val pts = arcPts(w, r, a, WAVE_TICK_ARC_STEPS)
            // Points 9 to 11 are left out, which opens the gap where the label sits.
            lines.create(LineOptions().withLatLngs(pts.subList(0, 9)).withLineColor(col).withLineWidth(1f).withLineOpacity(op))
            lines.create(LineOptions().withLatLngs(pts.subList(12, pts.size)).withLineColor(col).withLineWidth(1f).withLineOpacity(op))
            val m = destination(w.apexLat, w.apexLon, w.axisDeg, r)
            // Minute 30 is labelled "10'", and minutes before 20 get negative labels.
            symbols.create(SymbolOptions().withLatLng(LatLng(m.lat, m.lng)).withTextField("${(minute - 20).toInt()}'")
                .withTextFont(arrayOf("NotoSansBold")).withTextColor(col).withTextSize(13f).withTextOpacity(alpha))
        } else {
            // Unbroken arc.
            val pts = arcPts(w, r, a, WAVE_TICK_ARC_STEPS)
            lines.create(LineOptions().withLatLngs(pts).withLineColor(col).withLineWidth(1f).withLineOpacity(op))
        }
    }
    when (tier) {
        is WaveTickTier.Sparse -> tier.marksMin.forEach { drawTick(it, true) }
        is WaveTickTier.Step -> { var m = tier.stepMin; while (perMin * m + trev <= dangFar + 1) { drawTick(m, m % tier.labelEveryMin == 0.0); m += tier.stepMin } }
    }
}

// One ring of the sector: outer arc followed by the reversed inner arc, closed as one polygon.
private fun sectorRing(w: WaveDto, rIn: Double, rOut: Double, ws: Double): List<LatLng> {
    val ring = arcPts(w, rOut, edgeAngAt(w, rOut, ws))
    val inner = arcPts(w, rIn.coerceAtLeast(0.0), edgeAngAt(w, rIn, ws)).reversed()
    // The inner arc is reversed so the ring runs out along the outer edge and back along the inner
    // one, and never crosses itself.
    return ring + inner
}

// ─── Track & observation rendering ────────────────────────────────────────────

fun renderTracks(symbols: SymbolManager, lines: LineManager, tracks: List<TrackDto>, myPos: GeoLatLng? = null, close: Boolean = true, map: MapLibreMap? = null, clusterPx: Float = 120f, showTracks: Boolean = true, myPosManual: Boolean = false) {
    // Every call rebuilds everything from scratch, so symbols from the previous call never linger.
    symbols.deleteAll(); lines.deleteAll()
    // own observer position
    if (myPos != null) symbols.create(SymbolOptions().withLatLng(LatLng(myPos.lat, myPos.lng)).withIconImage(if (myPosManual) OBS_ICON_MANUAL else OBS_ICON).withIconSize(1.1f))
    // The observer marker is still drawn when tracks are hidden.
    if (!showTracks) return
    // Clustering needs the map projection, so without a map tracks are always drawn one by one.
    if (close || map == null) {
        for (t in tracks) {
            // Confidence is floored at 0.6 so low-confidence tracks stay visible.
            val conf = t.confidence.coerceIn(0.6, 1.0).toFloat()
            val color = trackColorHex(t.uavType)
            t.uncertainty?.let { u ->
                lines.create(LineOptions().withLatLngs(ellipse(t.lat, t.lon, u.semiMajorM, u.semiMinorM, u.orientationDeg))
                    .withLineColor(color).withLineWidth(2f).withLineOpacity(0.6f * conf))
            }
            // A 1500 m heading line is drawn only for moving tracks.
            if (t.speedMps > 0) {
                val dst = destination(t.lat, t.lon, t.headingDeg, HEADING_VECTOR_M)
                lines.create(LineOptions().withLatLngs(listOf(LatLng(t.lat, t.lon), LatLng(dst.lat, dst.lng)))
                    .withLineColor(color).withLineWidth(3f).withLineOpacity(conf))
            }
            symbols.create(SymbolOptions().withLatLng(LatLng(t.lat, t.lon)).withIconImage(trackIconName(t.uavType)).withIconSize(1.3f).withIconOpacity(conf))
        }
    } else {
        // Far view: merge close tracks into clusters, shown as a muted circle with a heading line.
        val pts = tracks.map { t -> map.projection.toScreenLocation(LatLng(t.lat, t.lon)).let { ClusterItem(t.lat, t.lon, it.x, it.y, t.speedMps, t.headingDeg) } }
        // clusterPx is measured on screen, so which tracks merge depends on the current zoom and
        // camera.
        for (c in buildClusters(pts, clusterPx)) {
            val cr = c.radiusM
            lines.create(LineOptions().withLatLngs(ellipse(c.centerLat, c.centerLon, cr, cr, 0.0)).withLineColor(CLUSTER_COLOR).withLineWidth(3.0f).withLineOpacity(0.9f))
            // The heading line is as long as the cluster radius, so it ends on the circle.
            val dst = destination(c.centerLat, c.centerLon, c.headingDeg, cr)
            lines.create(LineOptions().withLatLngs(listOf(LatLng(c.centerLat, c.centerLon), LatLng(dst.lat, dst.lng))).withLineColor(CLUSTER_COLOR).withLineWidth(4.0f).withLineOpacity(1f))
            symbols.create(SymbolOptions().withLatLng(LatLng(c.centerLat, c.centerLon)).withIconImage(CLUSTER_ICON).withIconSize(1.2f))
        }
    }
}

// Symbol image name for a coloured pin with the given icon.
private fun pinIconName(colorHex: String, icon: String) = "pin-$colorHex-$icon"
/**
 * Zone kinds not listed here get rank 0.
 */
private fun zoneDrawRank(kind: String): Int = when (kind) { "air_defence" -> 1; "air_alert", "uav_alert", "uav_transit", "missile_alert" -> 2; "air_danger", "uav_danger", "missile_danger" -> 3; else -> 0 }

// Graduated radar fill: 5 concentric discs, opacity rising toward the centre.
private fun radarCircle(fills: FillManager, lat: Double, lon: Double, radiusM: Double, colorHex: String, alphaScale: Float = 1f, alphaBoost: Float = 0f) {
    for (i in RADAR_RINGS downTo 1) {
        val r = radiusM * i / RADAR_RINGS
        // The largest disc (i = 5) gets 0.12 - 0.085 = 0.035 and the smallest gets 0.12. Because
        // the discs overlap, the centre builds up the most opacity.
        val a = (0.12f - ((i - 1) / 4f) * 0.08499999f) * alphaScale + alphaBoost
        fills.create(FillOptions().withLatLngs(listOf(ellipse(lat, lon, r, r, 0.0))).withFillColor(colorHex).withFillOpacity(a.coerceIn(0.02f, 0.6f)))
    }
}
private fun radarEllipse(fills: FillManager, sea: SeaZoneDto, colorHex: String, alphaScale: Float = 1f, alphaBoost: Float = 0f) {
    for (i in RADAR_RINGS downTo 1) {
        val f = i / 5.0
        val a = (0.12f - ((i - 1) / 4f) * 0.08499999f) * alphaScale + alphaBoost
        fills.create(FillOptions().withLatLngs(listOf(ellipse(sea.lat, sea.lon, sea.semiMajorM * f, sea.semiMinorM * f, sea.orientationDeg))).withFillColor(colorHex).withFillOpacity(a.coerceIn(0.02f, 0.6f)))
    }
}
private fun oblastCircle(fills: FillManager, lat: Double, lon: Double, radiusM: Double, colorHex: String, faint: Boolean) {
    val alpha = if (faint) 0.05f else 0.10f
    fills.create(FillOptions().withLatLngs(listOf(ellipse(lat, lon, radiusM, radiusM, 0.0))).withFillColor(colorHex).withFillOpacity(alpha))
}
private fun regionFill(fills: FillManager, region: Region, colorHex: String, faint: Boolean) {
    val alpha = if (faint) 0.05f else 0.10f
    region.polys.forEach { rings ->
        fills.create(FillOptions()
            .withLatLngs(rings.map { ring -> ring.map { LatLng(it[1], it[0]) } })    // [lon,lat] -> LatLng(lat,lon); outer ring and holes in one polygon
            .withFillColor(colorHex).withFillOpacity(alpha))
    }
}
private fun pin(symbols: SymbolManager, lat: Double, lon: Double, iconName: String, opacity: Float = 1f) {
    // With a bottom anchor, the tip of the pin marks the point.
    symbols.create(SymbolOptions().withLatLng(LatLng(lat, lon)).withIconImage(iconName).withIconAnchor("bottom").withIconSize(1.0f).withIconOpacity(opacity))
}
private fun uavIconRes(icon: String) = when (icon) {
    "plane" -> R.drawable.ic_uav_plane
    "jet" -> R.drawable.ic_uav_jet
    "rocket" -> R.drawable.ic_uav_rocket
    "drone" -> R.drawable.ic_uav_drone
    "balloon" -> R.drawable.ic_uav_balloon
    "usv" -> R.drawable.ic_uav_usv
    "crisis" -> R.drawable.ic_crisis_alert
    else -> R.drawable.ic_uav_rocket
}
private fun tintedIcon(res: Resources, icon: String, sizePx: Int, color: Int): Bitmap {
    val src = BitmapFactory.decodeResource(res, uavIconRes(icon))
    val out = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
    // SRC_IN keeps the glyph's alpha shape and replaces all of its colour with the tint.
    val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply { colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN) }
    // The icon is stretched to a sizePx square whatever its own proportions.
    Canvas(out).drawBitmap(src, null, RectF(0f, 0f, sizePx.toFloat(), sizePx.toFloat()), paint)
    return out
}
/**
 * Each channel is scaled by f and alpha is dropped. For example, #FF0000 becomes rgb(153, 0, 0).
 */
private fun darken(colorHex: String, f: Float = 0.6f): Int { val c = Color.parseColor(colorHex); return Color.rgb((Color.red(c) * f).toInt(), (Color.green(c) * f).toInt(), (Color.blue(c) * f).toInt()) }

// Zone-advisory pin icon: a white halo behind a darkened zone-coloured glyph, so it stays
// legible over other symbology while keeping its zone colour.
private fun zoneIconBitmap(res: Resources, icon: String, colorHex: String): Bitmap {
    val halo = tintedIcon(res, icon, 40, Color.WHITE)
    val glyph = tintedIcon(res, icon, 40, darken(colorHex))
    // A 40 px glyph placed at 4 px leaves a 4 px margin, enough for the 2 px halo offsets.
    val out = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)
    val c = Canvas(out)
    listOf(-2f to 0f, 2f to 0f, 0f to -2f, 0f to 2f, -1.5f to -1.5f, 1.5f to -1.5f, -1.5f to 1.5f, 1.5f to 1.5f)
        .forEach { (dx, dy) -> c.drawBitmap(halo, 4f + dx, 4f + dy, null) }   // halo
    c.drawBitmap(glyph, 4f, 4f, null)                                         // zone-coloured glyph
    return out
}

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
    val ringColor = Color.parseColor(colorHex)
    val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ringColor
        style = Paint.Style.STROKE
        strokeWidth = 5f
    }
    val underRing = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 9f
    }
    val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ringColor }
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
        val rect = RectF(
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
        .fromJson(MAP_STYLE)) { style ->
        val icRes = mapView.resources
        // Точки треков по типам БПЛА
        for (ut in UAV_ICON_TYPES) {
            val icName = uavIconName(ut)
            // When the type has no icon name, the track gets a plain dot with no glyph.
            val glyph = icName?.let { tintedIcon(icRes, it, 18, Color.WHITE) }
            style.addImage(trackIconName(ut), dotBitmap(trackColorHex(ut), glyph))
        }
        style.addImage(OBS_ICON, dotBitmap(OBS_COLOR))
        style.addImage(OBS_ICON_MANUAL, hollowDotBitmap(OBS_COLOR))
        style.addImage(CLUSTER_ICON, dotBitmap(CLUSTER_COLOR))

        val alertPinColors = PIN_KINDS.map { alertColorHex(it) }
            .distinct()
        // Each distinct base colour expands to two aged shades (ages 0 and 1). distinct() drops
        // repeats when kinds share a colour.
        val alertPinAges = alertPinColors
            .flatMap { base -> (0 until 2).map { agedColorHex(base, it) } }
            .distinct()
        val crowdColors = (0 until 2)
            .map { agedColorHex("#7E57C2", it) }
            .distinct()

        // Иконки зон для всех возрастных оттенков алертов и двух базовых цветов
        for (hex in (alertPinAges + listOf(WAVE_TREV_COLOR, WAVE_DANG_COLOR)).distinct()) {
            for (n in UAV_ICON_NAMES) {
                style.addImage(zoneIconImageName(hex, n), zoneIconBitmap(icRes, n, hex))
            }
        }
        // Пины для каждого возрастного оттенка алертов и каждой иконки
        for (colorHex in alertPinAges) {
            for (icon in UAV_ICON_NAMES) {
                val glyph = tintedIcon(icRes, icon, 40, Color.WHITE)
                style.addImage(pinIconName(colorHex, icon), pinBitmap(colorHex, glyph))
            }
        }
        // Иконка зоны и пин «crisis» в возрастных оттенках фиолетового
        val crisisGlyph = tintedIcon(icRes, CROWD_ICON_GLYPH, 40, Color.WHITE)
        for (c in crowdColors) {
            style.addImage(zoneIconImageName(c, CROWD_ICON_GLYPH), zoneIconBitmap(icRes, CROWD_ICON_GLYPH, c))
            style.addImage(pinIconName(c, CROWD_ICON_GLYPH), pinBitmap(c, crisisGlyph))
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

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MapScreen(
    tracks: List<TrackDto>,                       // drawn on the map
    bearingMode: Boolean,                         // bearing entry is active
    onBearing: (GeoLatLng, Double) -> Unit,          // observer + azimuth in degrees
    online: Boolean = true,                       // colour of the status dot on the round button
    onMenuLongClick: () -> Unit = {},             // long press on the round button beside the search bar
    alerts: List<AlertDto> = emptyList(),
    crowdAlarms: List<CrowdAlarmDto> = emptyList(),
    waves: List<WaveDto> = emptyList(),
    myPos: GeoLatLng? = null,                        // own GPS position
    accuracy: Float? = null,                      // GPS accuracy
    myPosManual: Boolean = false,
    mode: InputMode = InputMode.FROM_LOCATION,    // how a dragged arrow becomes a bearing
    showHud: Boolean = false,                     // debug HUD
    hudTracks: List<TrackDto> = tracks,           // tracks listed in the debug HUD
    minSupport: Int = 1,                          // support filter level used by the HUD
    config: MapConfig = MapConfig(),
    showWaves: Boolean = true,                    // overlay toggles
    showTracks: Boolean = true,
    showOblastAlerts: Boolean = true,
    showWaveTicks: Boolean = true,
    onMenuClick: () -> Unit = {},                 // tap on the round button; also runs on a notice tap
    onExitBearing: () -> Unit = {},               // leaves bearing mode
    focusSelfSource: suspend () -> GeoLatLng? = { null },  // position sources for the locate button
    focusFixSource: suspend () -> GeoLatLng? = { null },
    notice: MobilizationNotice? = null,
    onNoticeDismiss: () -> Unit = {},             // runs on a notice tap and on its dismiss
    onAlertTap: (String) -> Unit = {},            // alert hit by a map tap
    focusAlert: AlertDto? = null,                 // camera focuses this alert once
    onFocusConsumed: () -> Unit = {},
    focusSelf: Boolean = false,                   // camera focuses the own position once
    onFocusSelfConsumed: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val ctx = LocalContext.current
    val arrow = remember { ArrowState() }
    val refs = remember { MapRefs() }
    val didCenter = remember { mutableStateOf(false) }
    val hasLocation = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Regions are loaded off the main thread once.
    val regions = remember { mutableStateOf<List<Region>?>(null) }
    LaunchedEffect(Unit) {
        // Loaded only once per composition. renderNow gets the state holder rather than the list,
        // so renders after loading finishes see the regions, while earlier renders see null.
        regions.value = withContext(Dispatchers.IO) { Regions.load(ctx) }
    }

    // Screen point -> geographic position; (0, 0) while the map is not ready.
    val toLatLng: (Offset) -> GeoLatLng = { offset ->
        val m = refs.map
        if (m == null) {
            // Placeholder only: the drag callback below drops the gesture while refs.map is null,
            // so this point never becomes a bearing.
            GeoLatLng(0.0, 0.0)
        } else {
            val p = m.projection.fromScreenLocation(PointF(offset.x, offset.y))
            GeoLatLng(p.latitude, p.longitude)
        }
    }

    // 56 dp in physical pixels; renderNow takes it as a screen-space size, so it follows the
    // device density.
    val clusterPx = ctx.resources.displayMetrics.density * 56f
    // Tap tolerance for alert hits, converted to metres at the tap latitude below. Example:
    // density 2.625 gives 84 px; at 10 m/px that is 840 m.
    val hitTolerancePx = ctx.resources.displayMetrics.density * 32f   // tap tolerance for alert hits

    // Focus the camera on the requested alert, then report it consumed.
    LaunchedEffect(focusAlert, refs.map) {
        val m = refs.map ?: return@LaunchedEffect
        focusAlert?.let { a ->
            m.animateCamera(
                CameraUpdateFactory.newLatLngZoom(MlLatLng(a.lat, a.lon), FOCUS_ZOOM)
            )
            // Consumed right after the animation starts, not when it ends, so the caller can clear
            // focusAlert without waiting for the camera.
            onFocusConsumed()
        }
    }

    // Focus the camera on the own position once when requested.
    LaunchedEffect(focusSelf, refs.map) {
        val m = refs.map ?: return@LaunchedEffect
        // Nothing is consumed until the map exists, so a request made before the map is ready is
        // kept.
        if (!focusSelf) return@LaunchedEffect
        myPos?.let { p ->
            m.animateCamera(
                CameraUpdateFactory.newLatLngZoom(MlLatLng(p.lat, p.lng), SELF_FOCUS_ZOOM))
        }
        // Consumed even when there is no own position, so a request without a fix is dropped and
        // does not wait for one.
        onFocusSelfConsumed()
    }

    // Centre on the first GPS fix.
    LaunchedEffect(myPos, refs.map) {
        val m = refs.map ?: return@LaunchedEffect
        val p = myPos ?: return@LaunchedEffect
        // Centres only once for the life of this composition. The flag is set only after both the
        // map and a fix exist, so a late map or a late first fix still gets centred.
        if (!didCenter.value) {
            didCenter.value = true
            m.animateCamera(CameraUpdateFactory.newLatLngZoom(MlLatLng(p.lat, p.lng), DEFAULT_ZOOM))
        }
    }

    Box(modifier = modifier.fillMaxSize()) {
        AndroidView(factory = { c ->
            MapLibre.getInstance(c)
            MapView(c).apply {
                // Only onCreate is forwarded here; MapView receives no other lifecycle calls in
                // this file.
                onCreate(null)
                getMapAsync { m ->
                    // Map ready: keep it in refs, load the style and managers, then draw the overlays.
                    // First draw once the style is loaded. It uses the values captured when the
                    // view was created; later changes reach the map through the update block.
                    onMapReady(refs, this, myPos, hasLocation, config, alerts, crowdAlarms, waves, showWaves, showOblastAlerts, regions, showWaveTicks, tracks, clusterPx, showTracks, myPosManual, bearingMode, mode, m)
                }
            }
        }, modifier = Modifier.fillMaxSize(),
           update = { _ ->
               refs.rerender = {
                   renderNow(refs, config, alerts, crowdAlarms, waves, showWaves, showOblastAlerts, regions, showWaveTicks, tracks, myPos, clusterPx, showTracks, myPosManual, bearingMode, mode)
               }
               // Map tap: ignored in bearing mode, else hit-test the alerts.
               refs.onMapTap = onTap@{ ll ->
                   if (bearingMode) return@onTap false
                   val map = refs.map ?: return@onTap false
                   // Above config.zoomSplit the hit test runs in its zoomed-in form; at or below,
                   // the other form is used.
                   val zoomed = map.cameraPosition.zoom >= config.zoomSplit
                   val mpp = map.projection.getMetersPerPixelAtLatitude(ll.latitude)
                   val hit = hitTestAlerts(alerts, ll.latitude, ll.longitude, zoomed,
                       config.oblastRadiusM, showOblastAlerts, mpp * hitTolerancePx)
                   // The lambda's value reports whether the tap was consumed: true only when an
                   // alert was hit and onAlertTap ran.
                   if (hit != null) onAlertTap(hit); hit != null
               }
               renderNow(refs, config, alerts, crowdAlarms, waves, showWaves, showOblastAlerts, regions, showWaveTicks, tracks, myPos, clusterPx, showTracks, myPosManual, bearingMode, mode)
           })

        // Debug HUD: GPS summary, then one line per track; tracks the support
        // filter hides are marked with ⊘ and greyed.
        if (showHud) {
            // The HUD is capped at 320 x 260 dp and scrolls, so a long track list cannot cover the
            // map.
            Column(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .statusBarsPadding()
                    .padding(top = 64.dp)
                    .padding(12.dp)
                    .widthIn(max = 320.dp)
                    .heightIn(max = 260.dp)
                    .background(ComposeColor(0xCCFFFFFF))
                    .verticalScroll(rememberScrollState())
                    .padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(gpsSummary(myPos, accuracy), color = ComposeColor.Black)
                Text(tracksHeader(hudTracks.size), color = ComposeColor.Black)
                for (t in hudTracks) {
                    val pass = passesSupportFilter(t, minSupport)
                    // Tracks hidden by the support filter still appear in the HUD, marked with ⊘
                    // and greyed, so the list always shows all of hudTracks.
                    val line = trackSummary(t).let { if (pass) it else "⊘ $it" }
                    Text(line, color = if (pass) ComposeColor.Black else ComposeColor.Gray)
                }
            }
        }
        // Bearing mode: drag an arrow on the map; release adds the bearing.
        if (bearingMode) {
            Box(
                modifier = Modifier.fillMaxSize().arrowDrag(arrow, toLatLng) { from, to, _ ->
                    if (refs.map != null) {
                        // A null result means the drag could not become a bearing in this mode.
                        // The toast tells the user to get a fix when there is none, and otherwise
                        // that the point is too far.
                        val input = resolveBearingInput(mode, from, to, myPos)
                        if (input != null) {
                            // Reached only while the map exists, because the drag positions come
                            // from toLatLng.
                            onBearing(input.observer, input.azimuthDeg)
                        } else {
                            Toast.makeText(
                                ctx,
                                ctx.getString(if (myPos != null) R.string.toast_free_too_far else R.string.toast_need_fix),
                                Toast.LENGTH_SHORT,
                            ).show()
                        }
                    }
                },
            ) {
                Canvas(Modifier.fillMaxSize()) {
                    drawArrow(mode, myPos, refs, arrow)
                }
            }
        }

        val containerColor = overlayContainerColor()
        val contentColor = overlayContentColor()

        // Zoom in/out, locate and north reset (right).
        Column(
            modifier = Modifier.align(Alignment.CenterEnd).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            SmallFloatingActionButton(
                onClick = { refs.map?.animateCamera(CameraUpdateFactory.zoomIn()) },
                shape = CircleShape,
                containerColor = containerColor,
                contentColor = contentColor,
            ) { ZoomInIcon() }
            SmallFloatingActionButton(
                onClick = { refs.map?.animateCamera(CameraUpdateFactory.zoomOut()) },
                shape = CircleShape,
                containerColor = containerColor,
                contentColor = contentColor,
            ) { ZoomOutIcon() }
            // Locate: centre on the own position.
            SmallFloatingActionButton(
                onClick = {
                    scope.launch {
                        // Falls back in order: current position, then focusSelfSource, then
                        // focusFixSource. Because the elvis chain stops early, a source is queried
                        // only when every earlier one gave null.
                        val p = myPos ?: focusSelfSource() ?: focusFixSource()
                        // With no position from any source the button does nothing.
                        if (p != null) {
                            refs.map?.animateCamera(
                                CameraUpdateFactory.newLatLngZoom(
                                    MlLatLng(p.lat, p.lng), 12.0))
                        }
                    }
                },
                shape = CircleShape,
                containerColor = containerColor,
                contentColor = contentColor,
            ) { LocateIcon() }
            // Reset bearing to north and tilt to flat.
            SmallFloatingActionButton(
                onClick = {
                    refs.map?.let { m ->
                        m.animateCamera(CameraUpdateFactory.newCameraPosition(
                            CameraPosition.Builder(m.cameraPosition)
                                .bearing(0.0).tilt(0.0).build()))
                    }
                },
                shape = CircleShape,
                containerColor = containerColor,
                contentColor = contentColor,
            ) { NorthIcon() }
        }

        // Exit bearing mode (top-right).
        if (bearingMode) {
            // Shown only in bearing mode, when the search row is hidden, so the two never share
            // the top of the screen.
            SmallFloatingActionButton(
                onClick = onExitBearing,
                modifier = Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(12.dp),
                shape = CircleShape,
                containerColor = containerColor,
                contentColor = contentColor,
            ) { BackIcon() }
        }

        // Settlement search and the round button with the online status dot.
        if (!bearingMode) {
            // Remembered inside the !bearingMode branch, so each exit from bearing mode creates a
            // new Geocoder.
            val geocoder = remember { Geocoder() }
            Row(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal))
                    .padding(12.dp)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SettlementSearchBar(
                    { query -> withContext(Dispatchers.IO) { geocoder.search(query) } },
                    { hit ->
                        refs.map?.animateCamera(
                            CameraUpdateFactory.newLatLngZoom(MlLatLng(hit.pos.lat, hit.pos.lng), SEARCH_ZOOM))
                    },
                    Modifier.weight(1f).padding(top = 4.dp),
                )
                Box(Modifier.size(40.dp)) {
                    Surface(
                        modifier = Modifier.fillMaxSize().combinedClickable(onLongClick = onMenuLongClick, onClick = onMenuClick),
                        shape = CircleShape,
                        color = containerColor,
                        contentColor = contentColor,
                        shadowElevation = 6.dp,
                    ) { MenuIcon() }
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .size(12.dp)
                            .background(ComposeColor.Transparent, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The dot's colour follows only online; the 12 dp transparent box just
                        // places the 6 dp dot in the corner.
                        Box(
                            Modifier
                                .size(6.dp)
                                .clip(CircleShape)
                                .background(if (online) StatusOkBright else StatusBadBright)
                        )
                    }
                }
            }
        }

        // Mobilization banner card (hidden in bearing mode).
        if (!bearingMode && notice != null) {
            // A notice tap runs onMenuClick before onNoticeDismiss; dismiss runs only onNoticeDismiss.
            MobilizationCard(
                notice = notice,
                onTap = {
                    onMenuClick()
                    onNoticeDismiss()
                },
                onDismiss = onNoticeDismiss,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal))
                    .padding(horizontal = 12.dp)
                    .padding(top = 76.dp)
                    .fillMaxWidth(),
            )
        }
    }
}

private val DEFAULT_TARGET = LatLng(55.7558, 37.6173)   // fallback — Москва (если своя позиция неизвестна)

/** Перерисовать треки/угрозы с учётом текущего зума и порога из MapConfig. */
private fun renderNow(
    refs: MapRefs,
    config: MapConfig,
    alerts: List<AlertDto>,
    crowds: List<CrowdAlarmDto>,
    waves: List<WaveDto>,
    showWaves: Boolean,
    showOblastAlerts: Boolean,
    regions: MutableState<List<Region>?>,
    showWaveTicks: Boolean,
    tracks: List<TrackDto>,
    myPos: GeoLatLng?,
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
        config.oblastRadiusM, showWaves, showOblastAlerts, regions.value, zoom, showWaveTicks,
    )
    renderTracks(symbols, lines, tracks, myPos, close, map, clusterPx, showTracks, myPosManual)
    // круг радиусом 7 км вокруг своей позиции в свободном режиме
    if (showEllipse && inputMode == InputMode.FREE && myPos != null) {
        lines.create(
            LineOptions()
                .withLatLngs(ellipse(myPos.lat, myPos.lng, FREE_RADIUS_M, FREE_RADIUS_M, 0.0))
                .withLineColor(FREE_RADIUS_COLOR)
                .withLineOpacity(0.8f)
                .withLineWidth(2.0f)
        )
    }
}

/** Первичная настройка карты: пределы зума, стиль, слушатели камеры и кликов, позиция камеры. */
private fun onMapReady(
    refs: MapRefs,
    view: MapView,
    myPos: GeoLatLng?,
    hasLocation: MutableState<Boolean>,
    config: MapConfig,
    alerts: List<AlertDto>,
    crowds: List<CrowdAlarmDto>,
    waves: List<WaveDto>,
    showWaves: Boolean,
    showOblastAlerts: Boolean,
    regions: MutableState<List<Region>?>,
    showWaveTicks: Boolean,
    tracks: List<TrackDto>,
    clusterPx: Float,
    showTracks: Boolean,
    myPosManual: Boolean,
    showEllipse: Boolean,
    inputMode: InputMode,
    map: MapLibreMap,
) {
    refs.map = map
    map.setMinZoomPreference(MIN_ZOOM)
    map.setMaxZoomPreference(MAX_ZOOM)
    applyMapStyle(view, map, refs) {
        renderNow(
            refs, config, alerts, crowds, waves, showWaves, showOblastAlerts, regions, showWaveTicks,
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
    map.cameraPosition = CameraPosition.Builder().target(target).zoom(DEFAULT_ZOOM).build()
}

/** Стрелка: от своей позиции (FROM_LOCATION) или от начальной точки жеста до конца. */
private fun DrawScope.drawArrow(
    inputMode: InputMode,
    myPos: GeoLatLng?,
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
        drawLine(ComposeColor(0xFFD32F2F), start, end, strokeWidth = 10.0f, cap = StrokeCap.Round)
    }
}

private fun <T> launchFromMyPos(
    scope: CoroutineScope,
    compute: (GeoLatLng?) -> T,
    myPos: GeoLatLng?,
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

/**
 * A semi-transparent mobilization notice card shown over the map. Tapping the
 * title column calls [onTap]; the dismiss label calls [onDismiss].
 */
@Composable
private fun MobilizationCard(
    notice: MobilizationNotice,
    onTap: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // parseColor throws IllegalArgumentException if the hex string cannot be parsed.
    val color = ComposeColor(
        Color.parseColor(alertColorHex(notice.kind)),
    )
    val danger = notice.kind == "uav_danger" ||
        notice.kind == "air_danger" ||
        notice.kind == "missile_danger"
    val title = stringResource(
        when {
            // This branch is checked before "usv", so a missile kind or type always gets a missile
            // title, even when uavType is "usv".
            notice.uavType == "missile" || notice.kind.startsWith("missile_") ->
                if (danger) R.string.mobilize_missile_danger_title
                else R.string.mobilize_missile_alert_title
            notice.uavType == "usv" ->
                if (danger) R.string.mobilize_usv_danger_title
                else R.string.mobilize_usv_alert_title
            else ->
                if (danger) R.string.mobilize_danger_title
                else R.string.mobilize_alert_title
        },
    )

    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        color = ComposeColor(0xF2FFFFFF),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clickable(onClick = onTap),
            ) {
                Text(text = title, color = color)
                Text(
                    text = stringResource(R.string.mobilize_push_body),
                    color = ComposeColor(0xFF333333),
                )
            }
            Text(
                text = stringResource(R.string.mobilize_dismiss),
                modifier = Modifier.clickable(onClick = onDismiss),
                color = color,
            )
        }
    }
}

/** Approximates an ellipse (semi-axes in metres, major axis rotated [orientationDeg]
 *  from north) as a closed polygon of 37 points on the earth. */
internal fun ellipse(
    lat: Double,
    lon: Double,
    semiMajorM: Double,
    semiMinorM: Double,
    orientationDeg: Double,
): List<LatLng> {
    val segments = 36
    val out = ArrayList<LatLng>(segments + 1)
    // The range is inclusive, so 37 points are produced. The last point (angle 2π) lands on the
    // first one and closes the ring.
    for (i in 0..segments) {
        val angle = 2 * PI * i / segments
        // Point in the ellipse's own frame (along, across the major axis), in metres.
        val along = semiMajorM * cos(angle)
        val across = semiMinorM * sin(angle)
        val dist = hypot(along, across)
        // This only happens when both semi-axes are zero at this angle. Emitting the centre avoids
        // taking a bearing from atan2(0, 0).
        if (dist <= 0.0) {
            out.add(LatLng(lat, lon))
            continue
        }
        // Angle of this point from the major axis, folded into the ellipse rotation,
        // then projected forward along a great circle.
        val pointBearing = Math.toDegrees(atan2(across, along))
        val point = destination(lat, lon, orientationDeg + pointBearing, dist)
        out.add(LatLng(point.lat, point.lng))
    }
    return out
}

/** The point [distM] metres from (lat, lon) along [azimuthDeg] (0 = north). */
internal fun destination(lat: Double, lon: Double, azimuthDeg: Double, distM: Double): GeoLatLng {
    // The earth is treated as a sphere of mean radius, not an ellipsoid.
    val earthR = 6_371_000.0
    val brng = Math.toRadians(azimuthDeg)
    val phi1 = Math.toRadians(lat)
    val lam1 = Math.toRadians(lon)
    // Delta is the angular distance in radians. For example, 1000 m gives about 1.57e-4.
    val delta = distM / earthR
    val phi2 = asin(sin(phi1) * cos(delta) + cos(phi1) * sin(delta) * cos(brng))
    val lam2 = lam1 + atan2(sin(brng) * sin(delta) * cos(phi1), cos(delta) - sin(phi1) * sin(phi2))
    return GeoLatLng(Math.toDegrees(phi2), Math.toDegrees(lam2))
}
