/*
 * Packs the alert list, the pin's position (null when there is no pin) and the push settings into
 * the triple NoticeCollector consumes.
 */
package com.example.uavd

import com.example.uavd.data.AlertDto
import com.example.uavd.data.PushSettings
import com.example.uavd.geo.LatLng
import com.example.uavd.location.PositionPin

suspend fun alertsWithPinAndSettings(
    list: List<AlertDto>,
    pin: PositionPin?,
    settings: PushSettings?,
): Triple<List<AlertDto>, LatLng?, PushSettings?> = Triple(list, pin?.pos, settings)
