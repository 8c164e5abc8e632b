package com.example.uavd.map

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
import com.example.uavd.data.WaveDto
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.plugins.annotation.FillManager
import org.maplibre.android.plugins.annotation.FillOptions
import org.maplibre.android.plugins.annotation.LineManager
import org.maplibre.android.plugins.annotation.LineOptions
import org.maplibre.android.plugins.annotation.SymbolManager
import org.maplibre.android.plugins.annotation.SymbolOptions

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
        val col = if (r <= w.dangNearM + 1) "#E53935" else "#FFB300"   // red in danger, amber beyond
        val a = edgeAngAt(w, r, 1.0)                  // edge-constrained bearing at this range
        val op = 0.95f * alpha
        // Minute 20 is the zero point of the labels ("minute - 20"), so it is drawn as a plain arc
        // with no number.
        if (withLabel && minute != 20.0) {
            // Break the lateral arc around the label point so it gives the minute number room.
            val pts = arcPts(w, r, a, 20)
            // Points 9 to 11 are left out, which opens the gap where the label sits.
            lines.create(LineOptions().withLatLngs(pts.subList(0, 9)).withLineColor(col).withLineWidth(1f).withLineOpacity(op))
            lines.create(LineOptions().withLatLngs(pts.subList(12, pts.size)).withLineColor(col).withLineWidth(1f).withLineOpacity(op))
            val m = destination(w.apexLat, w.apexLon, w.axisDeg, r)
            // Minute 30 is labelled "10'", and minutes before 20 get negative labels.
            symbols.create(SymbolOptions().withLatLng(LatLng(m.lat, m.lng)).withTextField("${(minute - 20).toInt()}'")
                .withTextFont(arrayOf("NotoSansBold")).withTextColor(col).withTextSize(13f).withTextOpacity(alpha))
        } else {
            // Unbroken arc.
            val pts = arcPts(w, r, a, 20)
            lines.create(LineOptions().withLatLngs(pts).withLineColor(col).withLineWidth(1f).withLineOpacity(op))
        }
    }
    when (tier) {
        is WaveTickTier.Sparse -> tier.marksMin.forEach { drawTick(it.toDouble(), true) }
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

fun renderTracks(symbols: SymbolManager, lines: LineManager, tracks: List<TrackDto>, myPos: com.example.uavd.geo.LatLng? = null, close: Boolean = true, map: MapLibreMap? = null, clusterPx: Float = 120f, showTracks: Boolean = true, myPosManual: Boolean = false) {
    // Every call rebuilds everything from scratch, so symbols from the previous call never linger.
    symbols.deleteAll(); lines.deleteAll()
    // own observer position
    if (myPos != null) symbols.create(SymbolOptions().withLatLng(LatLng(myPos.lat, myPos.lng)).withIconImage(if (myPosManual) "obs-manual" else "obs").withIconSize(1.1f))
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
                val dst = destination(t.lat, t.lon, t.headingDeg, 1500.0)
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
            val muted = "#37474F"
            lines.create(LineOptions().withLatLngs(ellipse(c.centerLat, c.centerLon, cr, cr, 0.0)).withLineColor(muted).withLineWidth(3.0f).withLineOpacity(0.9f))
            // The heading line is as long as the cluster radius, so it ends on the circle.
            val dst = destination(c.centerLat, c.centerLon, c.headingDeg, cr)
            lines.create(LineOptions().withLatLngs(listOf(LatLng(c.centerLat, c.centerLon), LatLng(dst.lat, dst.lng))).withLineColor(muted).withLineWidth(4.0f).withLineOpacity(1f))
            symbols.create(SymbolOptions().withLatLng(LatLng(c.centerLat, c.centerLon)).withIconImage("cluster").withIconSize(1.2f))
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
    for (i in 5 downTo 1) {
        val r = radiusM * i / 5
        // The largest disc (i = 5) gets 0.12 - 0.085 = 0.035 and the smallest gets 0.12. Because
        // the discs overlap, the centre builds up the most opacity.
        val a = (0.12f - ((i - 1) / 4f) * 0.08499999f) * alphaScale + alphaBoost
        fills.create(FillOptions().withLatLngs(listOf(ellipse(lat, lon, r, r, 0.0))).withFillColor(colorHex).withFillOpacity(a.coerceIn(0.02f, 0.6f)))
    }
}
private fun radarEllipse(fills: FillManager, sea: SeaZoneDto, colorHex: String, alphaScale: Float = 1f, alphaBoost: Float = 0f) {
    for (i in 5 downTo 1) {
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
    val white = tintedIcon(res, icon, 40, Color.WHITE)
    val border = tintedIcon(res, icon, 40, darken(colorHex))
    // A 40 px glyph placed at 4 px leaves a 4 px margin, enough for the 2 px halo offsets.
    val out = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)
    val c = Canvas(out)
    listOf(-2f to 0f, 2f to 0f, 0f to -2f, 0f to 2f, -1.5f to -1.5f, 1.5f to -1.5f, -1.5f to 1.5f, 1.5f to 1.5f)
        .forEach { (dx, dy) -> c.drawBitmap(white, 4f + dx, 4f + dy, null) }   // halo
    c.drawBitmap(border, 4f, 4f, null)                                         // zone-coloured glyph
    return out
}
