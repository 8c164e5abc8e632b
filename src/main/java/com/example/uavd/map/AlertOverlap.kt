package com.example.uavd.map

import com.example.uavd.data.AlertDto

private const val CITY_MERGE_M = 10_000.0

/**
 * Скрывает зоны опасности (uav_danger/air_danger), если в пределах [cityMergeM]
 * от них есть зона тревоги (uav_alert/air_alert).
 */
fun suppressDangerNearAlert(
    alerts: List<AlertDto>,
    cityMergeM: Double = CITY_MERGE_M,
): List<AlertDto> {
    // With no alerts, the input list is returned as is.
    val warnings = alerts.filter { it.kind == "uav_alert" || it.kind == "air_alert" }
    if (warnings.isEmpty()) return alerts
    return alerts.filterNot { a ->
        if (a.kind != "uav_danger" && a.kind != "air_danger") return@filterNot false
        // Only danger kinds can be dropped. Centres are compared, not radii.
        warnings.any { w -> distanceM(a.lat, a.lon, w.lat, w.lon) <= cityMergeM }
    }
}
