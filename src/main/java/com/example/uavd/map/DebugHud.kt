package com.example.uavd.map

import com.example.uavd.data.TrackDto
import com.example.uavd.geo.LatLng
import java.util.Locale

/**
 * HEX string in the same "#RRGGBB" form as the other marker colors.
 */
const val CROWD_ALARM_COLOR = "#7E57C2"

/** Сводка GPS для debug-HUD. */
fun gpsSummary(pos: LatLng?, accuracyM: Float?): String {
    // Without a fix the accuracy is ignored and the text is fixed.
    if (pos == null) return "GPS: no fix"
    // Locale.US keeps a dot as the decimal separator on any device locale; six decimals of a
    // degree is about 0.1 m.
    val base = String.format(Locale.US, "GPS: %.6f, %.6f", pos.lat, pos.lng)
    // Accuracy is rounded to whole metres, e.g. 12.6 gives "  ±13 m"; the suffix is dropped when
    // accuracy is null.
    return if (accuracyM != null) base + String.format(Locale.US, "  ±%.0f m", accuracyM) else base
}

/** Заголовок списка активных треков (debug-HUD). */
fun tracksHeader(count: Int): String = "Tracks: $count (shared / server-fused)"

/**
 * true, если трек проходит порог [minSupport] по supportLevel.
 * [relaxInZone]: трек попал в alert-зону (inAlertZone) → порог снижается на 1.
 */
fun passesSupportFilter(t: TrackDto, minSupport: Int, relaxInZone: Boolean = false): Boolean {
    // Relaxing needs both the flag and inAlertZone, and lowers the threshold by exactly one: with
    // minSupport = 3 an in-zone track passes at level 2.
    val threshold = if (relaxInZone && t.inAlertZone) minSupport - 1 else minSupport
    // Inclusive, so a level equal to the threshold passes.
    return t.supportLevel >= threshold
}

/** Цвет маркера трека по классу БПЛА (HEX). */
fun trackColorHex(uavType: String?): String = when (uavType) {
    "jet" -> "#C62828"          // красный — реактивный
    "quad" -> "#1565C0"         // синий — квадрокоптер
    "fixed-wing" -> "#2E7D32"   // зелёный — самолётного типа
    else -> "#616161"           // серый — неопределён
}

/**
 * Спрайт-нейм класса БПЛА для маркера трека. Возвращает «uav-unknown» для
 * нераспознанного класса.
 */
fun trackIconName(uavType: String?): String = when (uavType) {
    "jet", "quad", "missile", "fixed-wing" -> "uav-$uavType"
    else -> "uav-unknown"
}

/** Спрайт-иконка трека на карте по классу БПЛА. */
fun uavIconName(uavType: String?, defaultPlane: Boolean = false): String? = when (uavType) {
    "quad" -> "drone"            // квадрокоптер / мультикоптер
    "jet" -> "jet"               // реактивный
    "fixed-wing" -> "plane"      // самолётного типа
    "missile" -> "rocket"        // ракета
    "balloon" -> "balloon"       // аэростат / воздушный шар
    "usv" -> "usv"               // надводный беспилотник (USV)
    else -> if (defaultPlane) "plane" else null
}

/** Цвет маркера тревоги по её типу. */
fun alertColorHex(kind: String): String = when (kind) {
    "air_defence" -> "#6D1B2E"
    "air_danger", "uav_danger", "missile_danger" -> "#FFB300" // угрозы — жёлтая
    "missile_alert" -> "#E64A19" // ракетная — красно-оранжевая
    else -> "#D32F2F" // красная по умолчанию
}

/**
 * Строка-сводка трека для debug-HUD: id/kind/support/conf/speed/heading.
 */
fun trackSummary(t: TrackDto): String =
    "${t.id.take(8)} · ${t.kind} · L=${t.supportLevel} · conf=%.2f".format(Locale.US, t.confidence) +
        " · v=%.1fm/s · hdg=%.0f°".format(Locale.US, t.speedMps, t.headingDeg)

/**
 * Куда центрировать карту: свежий фикс [fresh], иначе последняя известная позиция [lastKnown].
 * null → не двигать камеру.
 */
fun recenterTarget(fresh: LatLng?, lastKnown: LatLng?): LatLng? = fresh ?: lastKnown
