package com.example.uavd.map

import com.example.uavd.data.AlertDto

/** Эффективный радиус окружности на карте: баллоны — фикс, зоны — radius_m. */
const val BALLOON_RADIUS_M = 5000.0

/**
 * Balloons always use the fixed 5000 m radius, whatever radius_m says. The fill hit test and the
 * smallest-zone choice below both go through this.
 */
fun drawnRadiusM(a: AlertDto): Double =
    if (a.uavType == "balloon") BALLOON_RADIUS_M else a.radiusM

/**
 * Хит-тест тапа по алертам на карте.
 *
 * Сначала ищется ближайший пин; он пойман, если до него не дальше [pinThresholdM].
 * При [close]=true пины берутся только у округов/зон.
 *
 * Если пин не пойман и [close]=true, возвращается самая маленькая из остальных
 * (не областных) зон, в заливку которой попал тап (эллипс или круг).
 */
fun hitTestAlerts(
    alerts: List<AlertDto>,
    tapLat: Double,
    tapLon: Double,
    close: Boolean,
    oblastRadiusM: Double,
    showOblastAlerts: Boolean,
    pinThresholdM: Double,
): String? {
    // Filter the same way the map does, so a tap only matches what is shown: danger zones near an
    // alert first, then oblast alerts if they are hidden.
    val visible = suppressDangerNearAlert(alerts)
        .filterNot { !showOblastAlerts && isOblastAlert(it, oblastRadiusM) }
    val drawn = visible
        .filterNot { close && !isOblastAlert(it, oblastRadiusM) }
    // A sea zone's pin sits at the ellipse centre, not at the alert point.
    val nearest = drawn.minByOrNull {
        distanceM(tapLat, tapLon, drawLat(it), drawLon(it))
    }
    if (nearest != null &&
        distanceM(tapLat, tapLon, drawLat(nearest), drawLon(nearest)) <= pinThresholdM) {
        return nearest.id
    }
    // Тап не вблизи пина — не областная зона, если тап в её заливке (ellipse/circle).
    if (!close) return null
    // Oblast zones are left out here. Sea zones are tested by ellipse, others by drawn radius. The
    // smallest radius wins, so a zone nested inside a bigger one gets picked.
    return visible.filterNot { isOblastAlert(it, oblastRadiusM) }
        .filter { a ->
            val sea = a.sea
            if (sea != null) inSeaEllipse(sea, tapLat, tapLon)
            else distanceM(tapLat, tapLon, a.lat, a.lon) <= drawnRadiusM(a)
        }
        .minByOrNull { drawnRadiusM(it) }
        ?.id
}

/** Округ/зона: не баллон, не морской эллипс и радиус больше [oblastRadiusM]. */
fun isOblastAlert(a: AlertDto, oblastRadiusM: Double): Boolean =
    a.uavType != "balloon" && a.sea == null && isOblastZone(a.radiusM, oblastRadiusM)

/** Широта пина: центр морской зоны, если она есть, иначе точка алерта. */
private fun drawLat(a: AlertDto): Double = a.sea?.lat ?: a.lat

/** Долгота пина: центр морской зоны, если она есть, иначе точка алерта. */
private fun drawLon(a: AlertDto): Double = a.sea?.lon ?: a.lon
