package com.example.uavd

import com.example.uavd.data.OfflineQueue
import com.example.uavd.geo.LatLng
import com.example.uavd.location.PositionMode
import com.example.uavd.location.effectivePin
import com.example.uavd.location.pinFromCity
import com.example.uavd.location.pinFromFix
import com.example.uavd.map.InputMode
import com.example.uavd.map.resolveBearingInput
import com.example.uavd.ui.reportStopIndex
import com.example.uavd.ui.reportStopSeconds
import com.example.uavd.ui.timeAgoLabel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules jobs 3-5 rest on: bearing input by mode, report time stops, pin choice, the offline queue. */
class InputRulesTest {
    private val me = LatLng(49.9935, 36.2304)
    private val east = LatLng(49.9935, 36.5)

    @Test
    fun bearingInputByMode() {
        // FROM_LOCATION: from the own position whatever the drag start; nothing without one.
        val from = resolveBearingInput(InputMode.FROM_LOCATION, LatLng(50.5, 30.0), east, me)!!
        assertEquals(me, from.observer)
        assertEquals(90.0, from.azimuthDeg, 0.2)
        assertNull(resolveBearingInput(InputMode.FROM_LOCATION, me, east, null))
        // FREE: from the drag start when it lies within 7 km of the own position.
        val near = LatLng(50.05, 36.2304) // about 6.3 km north
        val free = resolveBearingInput(InputMode.FREE, near, LatLng(49.9935, 36.2304), me)!!
        assertEquals(near, free.observer)
        assertEquals(180.0, free.azimuthDeg, 0.01)
        assertNull(resolveBearingInput(InputMode.FREE, LatLng(50.07, 36.2304), east, me)) // about 8.5 km
        assertNull(resolveBearingInput(InputMode.FREE, near, east, null))
    }

    @Test
    fun reportTimeStops() {
        assertEquals(5, reportStopIndex(450)) // halfway between 5 and 10 min: the first
        assertEquals(6, reportStopIndex(451))
        assertEquals(7, reportStopIndex(10_000))
        assertEquals(0L, reportStopSeconds(-1))
        assertEquals(900L, reportStopSeconds(99))
        assertEquals("только что", timeAgoLabel(59))
        assertEquals("1 мин назад", timeAgoLabel(119))
    }

    @Test
    fun pinChoiceByMode() {
        val gps = pinFromFix(me, 1)
        val city = pinFromCity(LatLng(50.45, 30.52), "Київ", 2)
        assertEquals(city, effectivePin(PositionMode.CITY, gps, city))
        assertNull(effectivePin(PositionMode.CITY, gps, null))
        assertEquals(gps, effectivePin(PositionMode.GPS_COARSE, gps, city))
        assertEquals(city, effectivePin(PositionMode.GPS_FINE, null, city))
    }

    @Test
    fun offlineQueueKeepsAFailedItemFirst() = runBlocking {
        val queue = OfflineQueue<String>()
        listOf("a", "b", "c").forEach(queue::enqueue)
        val sent = mutableListOf<String>()
        queue.flush { sent += it; it != "b" } // "b" fails: the flush stops there
        assertEquals(listOf("a", "b"), sent)
        assertEquals(2, queue.size())
        queue.flush { sent += it; true } // the next flush starts with "b"
        assertEquals(listOf("a", "b", "b", "c"), sent)
        assertEquals(0, queue.size())
    }
}
