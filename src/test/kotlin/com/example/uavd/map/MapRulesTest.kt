package com.example.uavd.map

import com.example.uavd.data.AlertDto
import com.example.uavd.data.SeaZoneDto
import com.example.uavd.data.TrackDto
import com.example.uavd.geo.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the live map, the alert tap and the mobilization card rest on. */
class MapRulesTest {
    private fun alert(id: String, lat: Double, lon: Double, r: Double, kind: String = "uav_alert", type: String? = null, dir: Double? = null, sea: SeaZoneDto? = null) =
        AlertDto(id, kind, lat, lon, r, dir, type, sea = sea)

    // ~1.1 km per 0.01° of latitude.
    @Test
    fun hitTestTakesPinsThenTheSmallestZoneAndSkipsHiddenOblasts() {
        val big = alert("big", 50.0, 36.0, 15_000.0)
        val small = alert("small", 50.02, 36.0, 5_000.0)
        val oblast = alert("oblast", 50.5, 36.0, 60_000.0)
        val all = listOf(big, small, oblast)
        // Far out every alert is a pin: the nearest within the threshold wins, none beyond it.
        assertEquals("small", hitTestAlerts(all, 50.025, 36.0, false, 20_000.0, true, 1_000.0))
        assertNull(hitTestAlerts(all, 50.2, 36.0, false, 20_000.0, true, 1_000.0))
        // Up close a tap inside nested zones picks the smaller one; outside both, nothing.
        assertEquals("small", hitTestAlerts(all, 50.03, 36.0, true, 20_000.0, true, 1_000.0))
        assertEquals("big", hitTestAlerts(all, 49.92, 36.0, true, 20_000.0, true, 1_000.0))
        // The oblast pin is hit while shown, not while its layer is off.
        assertEquals("oblast", hitTestAlerts(all, 50.505, 36.0, true, 20_000.0, true, 1_000.0))
        assertNull(hitTestAlerts(all, 50.505, 36.0, true, 20_000.0, false, 1_000.0))
        // A balloon's zone is drawn at 5 km whatever its radius says.
        val balloon = alert("b", 50.0, 40.0, 50_000.0, type = "balloon")
        assertNull(hitTestAlerts(listOf(balloon), 50.08, 40.0, true, 20_000.0, true, 100.0))
        assertEquals("b", hitTestAlerts(listOf(balloon), 50.03, 40.0, true, 20_000.0, true, 100.0))
    }

    @Test
    fun zoneCoversRadiusCorridorSeaEllipseButNoBalloon() {
        val east = alert("d", 50.0, 36.0, 10_000.0, dir = 90.0)
        assertTrue(zoneCovers(LatLng(50.05, 36.0), east)) // ~5.6 km from the centre
        assertTrue(zoneCovers(LatLng(50.05, 37.0), east)) // ~71 km ahead, ~5.6 km off the axis
        assertFalse(zoneCovers(LatLng(50.05, 35.0), east)) // as far behind
        assertFalse(zoneCovers(LatLng(50.2, 37.0), east)) // ~22 km off the axis
        assertFalse(zoneCovers(LatLng(50.05, 37.0), east.copy(directionDeg = null))) // no corridor without a direction
        assertFalse(zoneCovers(null, east))
        val sea = alert("s", 0.0, 0.0, 0.0, sea = SeaZoneDto(44.0, 33.0, 50_000.0, 10_000.0, 0.0))
        assertTrue(zoneCovers(LatLng(44.4, 33.0), sea)) // ~44 km along the north-south major axis
        assertFalse(zoneCovers(LatLng(44.0, 33.2), sea)) // ~16 km across it
        assertFalse(zoneCovers(LatLng(50.0, 40.0), alert("b", 50.0, 40.0, 5_000.0, type = "balloon")))
    }

    @Test
    fun supportFilterRelaxesByOneOnlyInsideAZone() {
        val inZone = TrackDto("t", "uav", supportLevel = 1, inAlertZone = true)
        assertTrue(passesSupportFilter(inZone, 2, relaxInZone = true))
        assertFalse(passesSupportFilter(inZone, 2, relaxInZone = false))
        assertFalse(passesSupportFilter(inZone.copy(inAlertZone = false), 2, relaxInZone = true))
        assertFalse(passesSupportFilter(inZone, 3, relaxInZone = true))
        assertTrue(passesSupportFilter(inZone.copy(supportLevel = 2), 2))
    }

    @Test
    fun dangerZoneNearAnAlertIsSuppressed() {
        val warn = alert("w", 50.0, 36.0, 10_000.0)
        val near = alert("n", 50.05, 36.0, 10_000.0, kind = "uav_danger")
        val far = alert("f", 50.5, 36.0, 10_000.0, kind = "air_danger")
        val missile = alert("m", 50.05, 36.0, 10_000.0, kind = "missile_danger")
        assertEquals(listOf("w", "f", "m"), suppressDangerNearAlert(listOf(warn, near, far, missile)).map { it.id })
        assertEquals(listOf("n"), suppressDangerNearAlert(listOf(near)).map { it.id })
    }

    @Test
    fun regionsParseAndFindThePointsRegion() {
        val json = """{"type":"FeatureCollection","features":[
          {"type":"Feature","properties":{"name":"Ring"},"geometry":{"type":"Polygon","coordinates":[
            [[30,50],[32,50],[32,52],[30,52],[30,50]],[[30.5,50.5],[31.5,50.5],[31.5,51.5],[30.5,51.5],[30.5,50.5]]]}},
          {"type":"Feature","properties":{"name":"Isles"},"geometry":{"type":"MultiPolygon","coordinates":[
            [[[40,50],[41,50],[41,51],[40,51],[40,50]]],[[[42,50],[43,50],[43,51],[42,51],[42,50]]]]}}]}"""
        val regions = Regions.parse(json)
        assertEquals(listOf("Ring", "Isles"), regions.map { it.name })
        assertEquals(listOf(40.0, 50.0, 43.0, 51.0), regions[1].bbox.toList())
        assertEquals("Ring", Regions.regionForPoint(regions, 50.2, 30.2)?.name)
        assertNull(Regions.regionForPoint(regions, 51.0, 31.0)) // in the hole, far from the outer edge
        assertEquals("Isles", Regions.regionForPoint(regions, 50.5, 42.5)?.name) // second polygon
        assertEquals("Isles", Regions.regionForPoint(regions, 50.5, 41.1)?.name) // ~7 km outside: snapped
        assertNull(Regions.regionForPoint(regions, 50.5, 41.5)) // between the isles, too far from both
    }
}
