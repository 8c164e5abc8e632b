package com.example.uavd.ui

import com.example.uavd.geo.LatLng

/** Адрес тревоги для точки [p] через [resolvePlace]. */
internal suspend fun resolveAlarmPlace(
    resolvePlace: suspend (LatLng) -> String?,
    p: LatLng,
): String? = resolvePlace(p)
