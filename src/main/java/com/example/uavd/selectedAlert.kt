/*
 * Returns the first alert with a matching id, or null otherwise.
 */
package com.example.uavd

import com.example.uavd.data.AlertDto

suspend fun selectedAlert(id: String, alerts: List<AlertDto>): AlertDto? = alerts.firstOrNull { it.id == id }
