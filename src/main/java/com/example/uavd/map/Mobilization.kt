package com.example.uavd.map

import com.example.uavd.data.AlertDto
import com.example.uavd.geo.LatLng

// Срочность тревоги; при выборе большее значение выигрывает.
private fun urgency(kind: String): Int = when (kind) {
    "missile_danger", "uav_danger", "air_danger" -> 2
    "missile_alert", "uav_alert", "uav_transit", "air_defence", "air_alert" -> 1
    else -> 0
}

/**
 * Выбирает, какое предупреждение показывать: самое срочное,
 * под которое попадает наше местоположение и которое ещё не было показано (по id).
 * null — показывать нечего.
 */
fun pickNotice(alerts: List<AlertDto>, myPos: LatLng?, seen: Set<String>): MobilizationNotice? {
    // With no position no zone can cover us, so nothing is shown whatever the alerts.
    val pos = myPos ?: return null
    // Ties on urgency go to the larger id by string order, so the pick is stable, e.g. "b2" beats
    // "a1".
    return alerts
        .filter { it.id !in seen && zoneCovers(pos, it) }
        .maxWithOrNull(compareBy({ urgency(it.kind) }, { it.id }))
        ?.let { MobilizationNotice(it.id, it.kind, LatLng(it.lat, it.lon), it.uavType) }
}
