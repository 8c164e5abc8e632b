package com.example.uavd.map

import com.example.uavd.geo.LatLng
import com.example.uavd.geo.bearingDegrees

/** Радиус от своей позиции, в котором FREE-режим принимает начало drag. */
const val FREE_RADIUS_M = 7_000.0

/** Своего местоположения нет → null. FREE принимает drag лишь с началом в радиусе
 * [FREE_RADIUS_M] от своей позиции, иначе null. */
fun resolveBearingInput(
    mode: InputMode,
    dragStart: LatLng,
    dragEnd: LatLng,
    myPos: LatLng?,
): BearingInput? { return when (mode) {
    // Точка А — своя позиция, drag задаёт только курс.
    InputMode.FROM_LOCATION -> BearingInput(myPos ?: return null, bearingDegrees(myPos, dragEnd))
    // FREE also needs its own position for the radius check, so a null myPos rejects every drag.
    InputMode.FREE -> {
        val own = myPos ?: return null
        // Inclusive: a start exactly 7 000 m away is accepted.
        if (distanceM(own.lat, own.lng, dragStart.lat, dragStart.lng) <= FREE_RADIUS_M)
            // The bearing runs from the drag start, not from the own position.
            BearingInput(dragStart, bearingDegrees(dragStart, dragEnd))
        else null
    }
} }
