/*
 * Turns GeoJSON features into Region objects and finds which region a coordinate falls in. load
 * reads the asset text, hands it to parse and keeps a successful result in a shared cache. parse
 * builds each region's polygons and a bounding box taken from the outer rings. regionForPoint
 * first looks for a polygon that holds the point. Failing that, it returns the region whose
 * outer-ring edge is nearest, within 10 km.
 */
package com.example.uavd.map

import android.content.Context
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Границы субъектов РФ.
 */
object Regions {
    /**
     * Volatile makes a cached list written on one thread visible to others, but two concurrent
     * first calls may each parse the file.
     */
    @Volatile
    private var cached: List<Region>? = null

    /** Загружает ru-regions.geojson из assets. Вызывать с Dispatchers.IO. */
    fun load(context: Context): List<Region>? {
        cached?.let { return it }
        val parsed = runCatching {
            parse(
                context.assets.open("ru-regions.geojson").bufferedReader().use { it.readText() },
            )
        }.getOrNull()
        // Only a successful parse is cached, so after a failed read or parse the next call tries
        // again.
        if (parsed != null) cached = parsed
        return parsed
    }

    /** Парсер без Android зависимостей. */
    fun parse(json: String): List<Region> {
        val obj = Json.parseToJsonElement(json).jsonObject
        return obj["features"]!!.jsonArray.map { featEl ->
            val feat = featEl.jsonObject
            val geom = feat["geometry"]!!.jsonObject
            val coords = geom["coordinates"]!!.jsonArray
            val polys: List<List<List<DoubleArray>>> =
                if (geom["type"]!!.jsonPrimitive.content == "Polygon") {
                    listOf(parseRings(coords))
                } else {
                    coords.map { parseRings(it.jsonArray) }
                }
            // The box uses only outer rings (index 0), since holes lie inside them.
            val flatPts = polys.flatMap { it[0] }
            var minLon = Double.MAX_VALUE
            var minLat = Double.MAX_VALUE
            // The negative maximum is needed because Double.MIN_VALUE is the smallest positive
            // value, not the most negative.
            var maxLon = -Double.MAX_VALUE
            var maxLat = -Double.MAX_VALUE
            for (pt in flatPts) {
                if (pt[0] < minLon) minLon = pt[0]
                if (pt[0] > maxLon) maxLon = pt[0]
                if (pt[1] < minLat) minLat = pt[1]
                if (pt[1] > maxLat) maxLat = pt[1]
            }
            val bbox = doubleArrayOf(minLon, minLat, maxLon, maxLat)
            Region(feat["properties"]?.jsonObject?.get("name")?.jsonPrimitive?.content.orEmpty(), bbox, polys)
        }
    }

    /**
     * Each point keeps only its first two numbers as [lon, lat]; a third coordinate is dropped.
     */
    private fun parseRings(arr: JsonArray): List<List<DoubleArray>> =
        arr.map { ring ->
            ring.jsonArray.map { pt -> doubleArrayOf(pt.jsonArray[0].jsonPrimitive.double, pt.jsonArray[1].jsonPrimitive.double) }
        }

    /** Для каждой (lat, lon) находит часть РФ: точное попадание сначала, fallback — ближайший сегмент < 10 км. */
    fun regionForPoint(regions: List<Region>, lat: Double, lon: Double): Region? {
        regions.firstOrNull { r ->
            lon in r.bbox[0]..r.bbox[2] &&
                lat in r.bbox[1]..r.bbox[3] &&
                r.polys.any { poly -> inRing(lon, lat, poly[0]) && poly.drop(1).none { hole -> inRing(lon, lat, hole) } }
        }?.let { return it }

        // Metres per degree, with longitude shrunk by cos(lat) at the query point; at lat 60 kx is
        // about 55,660.
        val kx = Math.cos(Math.toRadians(lat)) * 111_320.0
        val ky = 111_320.0
        var best: Region? = null
        // Starting at the 10 km limit means only strictly closer edges win; on a tie the region
        // checked first stays.
        var bestDist = SNAP_MAX_M
        regions.forEach { r ->
            if (lon < r.bbox[0] - SNAP_PAD_DEG || lon > r.bbox[2] + SNAP_PAD_DEG ||
                lat < r.bbox[1] - SNAP_PAD_DEG || lat > r.bbox[3] + SNAP_PAD_DEG
            ) return@forEach
            r.polys.forEach { poly ->
                val ring = poly[0]
                // GeoJSON rings repeat the first point at the end, so size−1 pairs cover every
                // edge; hole edges are not checked.
                for (i in 0 until ring.size - 1) {
                    val d = distToSegM(lon, lat, ring[i], ring[i + 1], kx, ky)
                    if (d < bestDist) { bestDist = d; best = r }
                }
            }
        }
        return best
    }

    private fun distToSegM(lon: Double, lat: Double, a: DoubleArray, b: DoubleArray, kx: Double, ky: Double): Double {
        val ax = (a[0] - lon) * kx; val ay = (a[1] - lat) * ky
        val bx = (b[0] - lon) * kx; val by = (b[1] - lat) * ky
        val dx = bx - ax; val dy = by - ay
        // t projects the query point (the origin) onto the segment, clamped to its ends. Example:
        // a=(−100,50), b=(100,50) gives t=0.5 and a distance of 50 m.
        val t = if (dx * dx + dy * dy == 0.0) 0.0 else ((-(ax * dx + ay * dy)) / (dx * dx + dy * dy)).coerceIn(0.0, 1.0)
        return Math.hypot(ax + t * dx, ay + t * dy)
    }

    private const val SNAP_MAX_M = 10_000.0
    private const val SNAP_PAD_DEG = 0.2

    /** Ray-casting point-in-polygon (lon = x, lat = y). */
    private fun inRing(lon: Double, lat: Double, ring: List<DoubleArray>): Boolean {
        var inside = false
        for (i in 0 until ring.size - 1) {
            val (x1, y1) = ring[i]
            val (x2, y2) = ring[i + 1]
            // The half-open y test counts a vertex on the ray once and guarantees y1≠y2 before the
            // division.
            if ((y1 > lat) != (y2 > lat) && lon < (x2 - x1) * (lat - y1) / (y2 - y1) + x1) {
                inside = !inside
            }
        }
        return inside
    }
}
