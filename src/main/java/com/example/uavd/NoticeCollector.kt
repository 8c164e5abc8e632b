/*
 * Keeps the model's notice in step with each snapshot of alerts, position and push settings: it
 * drops a notice whose alert has vanished, then lets pickNotice choose one and records its id in
 * notifiedIds.
 */
package com.example.uavd

import com.example.uavd.data.AlertDto
import com.example.uavd.data.PushSettings
import com.example.uavd.geo.LatLng
import com.example.uavd.map.pickNotice

import kotlinx.coroutines.flow.FlowCollector

private class NoticeCollector(
    private val model: MainViewModel,
) : FlowCollector<Triple<List<AlertDto>, LatLng?, PushSettings?>> {
    override suspend fun emit(
        value: Triple<List<AlertDto>, LatLng?, PushSettings?>,
    ) {
        val (list, pos, settings) = value
        // Any non-null settings value clears the notice and skips picking.
        if (settings != null) {
            model._notice.value = null
            return
        }
        // Clear the current notice once its alert is no longer in the list.
        val curr = model._notice.value
        if (curr != null && list.none { it.id == curr.id }) model._notice.value = null
        pickNotice(list, pos, model.notifiedIds)?.let {
            model.notifiedIds.add(it.id)
            model._notice.value = it
        }
    }
}
