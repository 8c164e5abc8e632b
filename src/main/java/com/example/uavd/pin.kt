/*
 * Returns effectivePin's choice between the current and stored pins for the given mode.
 */
package com.example.uavd

import com.example.uavd.location.PositionMode
import com.example.uavd.location.PositionPin
import com.example.uavd.location.effectivePin

suspend fun pin(mode: PositionMode, pin: PositionPin?, stored: PositionPin?): PositionPin? =
    effectivePin(mode, pin, stored)
