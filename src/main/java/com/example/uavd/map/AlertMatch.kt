package com.example.uavd.map

import com.example.uavd.data.AlertDto
import com.example.uavd.data.SeaZoneDto
import com.example.uavd.geo.LatLng
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/** Геометрия коридора: 100 км в длину, 15 км в каждую сторону от оси. */
const val CORRIDOR_LENGTH_M = 100_000.0

const val CORRIDOR_HALF_WIDTH_M = 15_000.0

/**
 * Same mean Earth radius as distanceM, so both distance methods agree.
 */
private const val EARTH_R_M = 6_371_000.0

/**
 * Накрывает ли зона [zone] точку устройства [device].
 * Баллон (uav_type == "balloon") → false.
 * Эллипс морской зоны — повёрнутые полуоси. Круг дрона/зоны — радиус `radius_m`.
 * Для зоны с направлением ещё и коридор 100×15 км от (lat,lon) по направлению.
 */
fun zoneCovers(device: LatLng?, zone: AlertDto): Boolean {
    if (device == null) return false
    if (zone.uavType == "balloon") return false

    // A sea zone is decided by its ellipse alone; radius_m and the corridor are ignored.
    zone.sea?.let { return inSeaEllipse(it, device.lat, device.lng) }

    // A null direction becomes 0°. The radius check below uses hypot, which does not depend on
    // rotation.
    val (along, across) = offsetAlongAcross(
        zone.lat, zone.lon, zone.directionDeg ?: 0.0, device,
    )
    // Стоим в радиусе тревоги → накрыты.
    if (hypot(along, across) <= zone.radiusM) return true

    // Коридор — только для зоны с направлением.
    if (zone.directionDeg == null) return false
    // The corridor only runs forward from the centre (along ≥ 0): 100 km long and 30 km wide in
    // total.
    val inCorridor = along in 0.0..CORRIDOR_LENGTH_M &&
        abs(across) <= CORRIDOR_HALF_WIDTH_M
    return inCorridor
}

/** Точка внутри эллипса морской зоны (полуоси semi_major/semi_minor, повёрнут на orientation). */
fun inSeaEllipse(sea: SeaZoneDto, lat: Double, lon: Double): Boolean {
    val (along, across) = offsetAlongAcross(sea.lat, sea.lon, sea.orientationDeg, LatLng(lat, lon))
    val a = sea.semiMajorM
    val b = sea.semiMinorM
    // A zero semi-axis gives an infinite or NaN term, so the result is false.
    val v = (along / a) * (along / a) + (across / b) * (across / b)
    return v <= 1.0
}

/** Проекция смещения центр→точка на ось зоны (along) и поперек (across), метры (плоскоземье). */
private fun offsetAlongAcross(
    centerLat: Double,
    centerLon: Double,
    directionDeg: Double,
    point: LatLng,
): Pair<Double, Double> {
    val north = (point.lat - centerLat) * PI / 180.0 * EARTH_R_M
    // East is scaled by cos(lat). At 50°N, 1° of longitude ≈ 111.2 km × 0.643 ≈ 71.5 km.
    val east = (point.lng - centerLon) * PI / 180.0 * EARTH_R_M * cos(centerLat * PI / 180.0)
    val rad = directionDeg * PI / 180.0
    // Direction is clockwise from north. Along points along the heading, and positive across is to
    // its right.
    val along = east * sin(rad) + north * cos(rad)
    val across = east * cos(rad) - north * sin(rad)
    return along to across
}
