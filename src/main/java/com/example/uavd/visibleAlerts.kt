/*
 * Keeps the alerts that isAlertActive accepts at the current clock time; the Unit argument is
 * ignored.
 */
package com.example.uavd

import com.example.uavd.data.AlertDto
import com.example.uavd.data.isAlertActive

import java.time.Instant

suspend fun visibleAlerts(alerts: List<AlertDto>, @Suppress("UNUSED_PARAMETER") now: Unit): List<AlertDto> =
    alerts.filter { isAlertActive(it, Instant.now()) }
