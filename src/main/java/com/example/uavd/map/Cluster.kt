/*
 * Groups drones into tracks by screen distance and summarizes each track. clusterByScreen joins
 * items through union-find, and buildClusters turns each group into a TrackCluster with a mean
 * center, a radius and a speed-weighted heading. distanceM also serves alert hit-testing and
 * overlap filtering.
 */
package com.example.uavd.map

import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

// Минимальный радиус кластера, метры.
private const val MIN_CLUSTER_RADIUS_M = 400.0

/** Single-linkage по экранному расстоянию (Union-Find): дроны в пределах [thresholdPx] = один трек. */
fun clusterByScreen(items: List<ClusterItem>, thresholdPx: Float): List<List<ClusterItem>> {
    val n = items.size
    val parent = IntArray(n) { it }
    // Path halving: each step points a node at its grandparent, which shortens later lookups.
    fun find(start: Int): Int {
        var i = start
        while (parent[i] != i) {
            parent[i] = parent[parent[i]] // сжатие пути
            i = parent[i]
        }
        return i
    }
    val t2 = thresholdPx * thresholdPx
    for (a in 0 until n) {
        for (b in a + 1 until n) {
            val dx = items[a].x - items[b].x
            val dy = items[a].y - items[b].y
            // Joining roots makes grouping transitive: if A–B and B–C are within the threshold,
            // all three merge even when A–C is not.
            if (dx * dx + dy * dy <= t2) parent[find(a)] = find(b)
        }
    }
    return items.indices.groupBy { find(it) }.values.map { group -> group.map { items[it] } }
}

fun weightedMeanHeadingDeg(items: List<ClusterItem>): Double {
    var s = 0.0
    var c = 0.0
    for (item in items) {
        val r = Math.toRadians(item.headingDeg)
        s += item.speedMps * sin(r)
        c += item.speedMps * cos(r)
    }
    // Heading is a speed-weighted vector sum; 0° and 90° at 10 m/s each give atan2(10,10)=45°.
    // Adding 360 then taking % 360 maps negatives into [0,360).
    return (Math.toDegrees(atan2(s, c)) + 360.0) % 360.0
}

/** Расстояние по большому кругу (гаверсинус), метры. */
fun distanceM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val r = 6_371_000.0
    val p1 = Math.toRadians(lat1)
    val p2 = Math.toRadians(lat2)
    val dLat = Math.toRadians(lat2 - lat1)
    val dLon = Math.toRadians(lon2 - lon1)
    val h = Math.pow(sin(dLat / 2), 2.0) +
        cos(p1) * cos(p2) * Math.pow(sin(dLon / 2), 2.0)
    // The clamp keeps rounding above 1 from sending asin to NaN.
    return 2 * r * asin(min(1.0, sqrt(h)))
}

/** Кластеры → [TrackCluster]: центр = средняя позиция, heading = вектор средней по скорости. */
fun buildClusters(items: List<ClusterItem>, thresholdPx: Float): List<TrackCluster> =
    clusterByScreen(items, thresholdPx).map { group ->
        val lat = group.sumOf { it.lat } / group.size
        val lon = group.sumOf { it.lon } / group.size
        // groupBy never yields an empty group, so maxOf does not throw.
        val spread = group.maxOf { distanceM(lat, lon, it.lat, it.lon) }
        TrackCluster(
            centerLat = lat,
            centerLon = lon,
            radiusM = max(MIN_CLUSTER_RADIUS_M, spread),
            headingDeg = weightedMeanHeadingDeg(group),
            count = group.size,
        )
    }

/** Округ/зона: радиус больше oblast_radius_m. */
fun isOblastZone(radiusM: Double, oblastRadiusM: Double): Boolean = radiusM > oblastRadiusM
