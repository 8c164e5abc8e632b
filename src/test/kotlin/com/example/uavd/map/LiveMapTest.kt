/*
 * Robolectric UI tests of the live map drawn from a fixed web socket snapshot. They cover which
 * items appear, how each layer switch hides its own items, tapping an alert for its detail, the
 * mobilization card raised once per alert id, and the zoom, north, locate and menu controls. The
 * server gets the snapshot before the activity launches, and @Before stores a viewer role to skip
 * onboarding. Each snapshot item sits at its own longitude, so a set of rounded longitudes read
 * back from the map's annotation managers tells which items were drawn, and the menu button's dot
 * is read as a pixel colour.
 */
package com.example.uavd.map

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import com.example.uavd.freshServer
import com.example.uavd.MainActivity
import com.example.uavd.MainViewModel
import com.example.uavd.R
import com.example.uavd.data.LayerVisibility
import com.example.uavd.data.Role
import com.example.uavd.data.SettlementHit
import com.example.uavd.geo.LatLng as GeoLatLng
import com.example.uavd.ui.theme.StatusBadBright
import com.example.uavd.ui.theme.StatusOkBright
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapView
import org.maplibre.android.plugins.annotation.FillOptions
import org.maplibre.android.plugins.annotation.SymbolOptions
import org.maplibre.android.plugins.annotation.annotationManagers
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Jobs 2, 6, 7, 11: the live map, alert detail, the mobilization card and the map controls. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h780dp") // the start's phone; smaller screens put the FABs over the north button
class LiveMapTest {
    /**
     * Set before the rule launches the activity, so SNAPSHOT is what the app's first feed
     * connection receives.
     */
    private val server = freshServer().also {
        it.setVersion("""{"versionCode": 9, "versionName": "0.9.1", "url": "", "notes": ""}""")
        it.setSnapshot(SNAPSHOT)
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val vm get() = ViewModelProvider(rule.activity)[MainViewModel::class.java]
    private fun str(id: Int) = rule.activity.getString(id)

    @Before
    fun pastOnboarding() { vm.chooseRole(Role.VIEWER); rule.waitForIdle() }

    @After
    fun stop() = server.shutdown()

    private fun mapView() = generateSequence(listOf<View>(rule.activity.window.decorView)) { level ->
        level.filterIsInstance<ViewGroup>().flatMap { g -> (0 until g.childCount).map(g::getChildAt) }.ifEmpty { null }
    }.flatten().filterIsInstance<MapView>().first()
    private fun map() = mapView().mapLibreMap

    // The map's managers in creation order: zone fills, zone lines, zone symbols, track symbols, track lines.
    private fun drawn(i: Int) = mapView().annotationManagers.takeLast(5).getOrNull(i)?.annotations.orEmpty()
    /**
     * drawn takes only the last five managers, so just the map screen's own ones count, and a
     * missing index gives an empty list. lons rounds manager i's symbol longitudes to two
     * decimals, which is how items are told apart.
     */
    private fun lons(i: Int) = drawn(i).mapNotNull { (it as SymbolOptions).latLng?.longitude }.map { Math.round(it * 100) / 100.0 }.toSet()
    /**
     * Counts fills whose colour equals this string; the layer checks read that count as the wave
     * shapes.
     */
    private fun waveFills() = drawn(0).count { (it as FillOptions).fillColor == "#E53935" }
    // Also runs what was posted to the main looper (location answers, style loads).
    private fun until(ms: Long = 5_000, done: () -> Boolean) = rule.waitUntil(ms) { shadowOf(Looper.getMainLooper()).idle(); done() }
    /**
     * The live alert at longitude 36.2 among the zone symbols marks the snapshot as drawn, with up
     * to ten seconds allowed.
     */
    private fun awaitSnapshot() = until(10_000) { 36.2 in lons(2) }

    /**
     * Renders the whole decor view into a bitmap and returns the pixel six dp inside the menu
     * button's top right corner. The tests compare that pixel with StatusOkBright and
     * StatusBadBright.
     */
    private fun dot(): Int {
        val b = rule.onNodeWithContentDescription(str(R.string.cd_menu)).fetchSemanticsNode().boundsInWindow
        val d = rule.activity.resources.displayMetrics.density
        val decor = rule.activity.window.decorView
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bmp))
        return bmp.getPixel((b.right - 6 * d).toInt(), (b.top + 6 * d).toInt())
    }

    @Test
    fun snapshotDrawsLiveItemsAndEachLayerHidesItsOwn() {
        awaitSnapshot()
        // Live alert, oblast alert, crowd alarm and wave icon; the expired ones are left out.
        assertEquals(setOf(36.2, 37.5, 36.3, 36.6), lons(2))
        assertEquals(setOf(36.21, 36.23), lons(3)) // support 2 and assigned-to-me; support 0 hidden
        vm.setRelaxInZone(true)
        until { 36.24 in lons(3) } // in a zone: the threshold drops by one
        until { dot() == StatusOkBright.toArgb() }
        // Revoking every token breaks the feed, so the dot must show the bad colour before it
        // recovers.
        server.tokens.forEach(server::revoke)
        until { dot() == StatusBadBright.toArgb() }
        until(10_000) { dot() == StatusOkBright.toArgb() } // re-registered and reconnected

        fun layers(l: LayerVisibility) { vm.setLayers(l); rule.waitForIdle() }
        val all = LayerVisibility()
        // With waves hidden, the wave icon at 36.6 and every wave fill go, while tracks keep their
        // three symbols.
        layers(all.copy(waves = false))
        assertEquals(setOf(36.2, 37.5, 36.3), lons(2)); assertEquals(0, waveFills())
        assertEquals(3, lons(3).size)
        // Hiding tracks empties the track symbols but leaves all four zone symbols.
        layers(all.copy(tracks = false))
        assertEquals(setOf(36.2, 37.5, 36.3, 36.6), lons(2)); assertEquals(emptySet<Double>(), lons(3))
        // Hiding oblast alerts removes only the air alert at 37.5.
        layers(all.copy(oblastAlerts = false))
        assertEquals(setOf(36.2, 36.3, 36.6), lons(2)); assertEquals(3, lons(3).size)
        map().cameraPosition = CameraPosition.Builder(map().cameraPosition).zoom(9.0).build() // ticks show below zoom 10
        layers(all)
        // With all layers on at zoom 9, the zone lines manager holds the wave ticks. Turning ticks
        // off empties it, while the fills and all four zone symbols stay.
        assertTrue(drawn(1).isNotEmpty())
        layers(all.copy(waveTicks = false))
        assertEquals(emptyList<Any>(), drawn(1)); assertTrue(waveFills() > 0); assertEquals(4, lons(2).size)
    }

    @Test
    fun tapOnAlertOpensItsDetailAndCloseClearsIt() {
        awaitSnapshot()
        map().click(LatLng(48.0, 33.0)) // nothing there
        rule.waitForIdle()
        assertEquals(null, vm.selectedAlert.value)
        map().click(LatLng(50.01, 36.21)) // inside the live alert's zone
        rule.waitForIdle()
        // The detail shows the alert kind's label and the area_name from the snapshot.
        rule.onNodeWithText(str(R.string.alert_kind_uav_alert)).assertExists()
        rule.onNodeWithText("Тестове").assertExists()
        rule.onNodeWithContentDescription(str(R.string.action_close)).performClick()
        rule.waitForIdle()
        rule.onNodeWithText("Тестове").assertDoesNotExist()
        assertEquals(null, vm.selectedAlert.value)
    }

    @Test
    fun alertCoveringThePinShowsTheCardOncePerId() {
        // A city pin at the live alert's centre, so the alert's 5 km zone covers it.
        val home = SettlementHit("Тестове", null, "UA", GeoLatLng(50.0, 36.2))
        vm.setCityPin(home)
        awaitSnapshot()
        rule.onNodeWithText(str(R.string.mobilize_alert_title)).assertDoesNotExist() // no push settings yet
        vm.enablePush(home)
        until { rule.onAllNodesWithText(str(R.string.mobilize_alert_title)).isNotEmpty() }
        rule.onNodeWithText(str(R.string.mobilize_dismiss)).performClick()
        rule.onNodeWithText(str(R.string.mobilize_alert_title)).assertDoesNotExist()
        // The same alert again, followed by a new one: only the new id brings the card back.
        server.setSnapshot(SNAPSHOT.replace("{\"id\": \"a-old\"", NEW_DANGER + "{\"id\": \"a-old\""))
        // Waiting for the new danger card shows that the new snapshot arrived; the dismissed
        // a-live alert, still in it, must not bring its card back.
        until(10_000) { rule.onAllNodesWithText(str(R.string.mobilize_danger_title)).isNotEmpty() }
        rule.onNodeWithText(str(R.string.mobilize_alert_title)).assertDoesNotExist()
    }

    @Test
    fun controlsMoveTheCameraAndTheMenuButtonTogglesHudAndSettings() {
        awaitSnapshot()
        val m = map()
        val z = m.cameraPosition.zoom
        // Each zoom button moves exactly one level, and the minus button is found by its text.
        rule.onNodeWithContentDescription(str(R.string.cd_zoom_in)).performClick()
        assertEquals(z + 1, m.cameraPosition.zoom, 1e-9)
        rule.onNodeWithText("−").performClick()
        assertEquals(z, m.cameraPosition.zoom, 1e-9)
        m.cameraPosition = CameraPosition.Builder(m.cameraPosition).bearing(40.0).tilt(20.0).build()
        // North resets both bearing and tilt to exactly zero.
        rule.onNodeWithContentDescription(str(R.string.cd_north)).performClick()
        assertEquals(0.0, m.cameraPosition.bearing, 0.0); assertEquals(0.0, m.cameraPosition.tilt, 0.0)

        val locate = rule.onNodeWithContentDescription(str(R.string.cd_locate))
        locate.performClick() // no pin, no permission: the IP lookup
        // The camera settles on the latitude the server's IP lookup returns.
        until { Math.abs(m.cameraPosition.target.latitude - 49.9935) < 1e-6 }
        fixAt(50.45, 30.52)
        locate.performClick() // a fresh fix
        until { Math.abs(m.cameraPosition.target.latitude - 50.45) < 1e-6 }
        // A later fix at another place does not move the camera here: with a pin set, locate
        // returns to the pin at 50.45 even after the camera was moved away.
        fixAt(46.48, 30.72)
        m.cameraPosition = CameraPosition.Builder(m.cameraPosition).target(LatLng(0.0, 0.0)).build()
        locate.performClick() // the own pin first
        until { Math.abs(m.cameraPosition.target.latitude - 50.45) < 1e-6 }

        val menu = rule.onNodeWithContentDescription(str(R.string.cd_menu))
        // A long click on the menu button toggles the HUD, whose tracks header counts the
        // snapshot's four tracks; a short click opens Settings.
        menu.performTouchInput { longClick() }
        rule.onNodeWithText(tracksHeader(4)).assertExists()
        menu.performTouchInput { longClick() }
        rule.onNodeWithText(tracksHeader(4)).assertDoesNotExist()
        menu.performClick()
        rule.onNodeWithText(str(R.string.settings_title)).assertExists()
    }

    /**
     * Always grants fine location and seeds a GPS fix with 10 m accuracy, unlike the network fix
     * used in the report tests.
     */
    private fun fixAt(lat: Double, lon: Double) {
        val app = rule.activity.application
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val loc = Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lon; accuracy = 10f }
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc)
    }

    /**
     * Lists the matching nodes without asserting, so waits can poll for a node to appear or
     * vanish.
     */
    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithText(t: String) =
        onAllNodes(androidx.compose.ui.test.hasText(t)).fetchSemanticsNodes()

    private companion object {
        // A uav_danger alert inside the live alert's zone, written with a trailing comma so it can
        // be spliced in front of a-old in SNAPSHOT. The {{now±…}} times are read as offsets from
        // the current time, which is how a-old, c-old and w-old come out expired.
        const val NEW_DANGER = """{"id": "a-new", "kind": "uav_danger", "lat": 50.01, "lon": 36.21, "radius_m": 5000.0, "expires_at": "{{now+60m}}"},"""
        // Each item sits at its own longitude; waves point north, so their icon keeps the apex longitude.
        const val SNAPSHOT = """{"type": "snapshot",
  "tracks": [
    {"id": "t-strong", "kind": "uav", "support_level": 2, "confidence": 0.8, "lat": 50.1, "lon": 36.21},
    {"id": "t-weak", "kind": "uav", "support_level": 0, "confidence": 0.8, "lat": 50.1, "lon": 36.22},
    {"id": "t-mine", "kind": "uav", "support_level": 0, "confidence": 0.8, "lat": 50.1, "lon": 36.23, "assigned_to_me": true},
    {"id": "t-zone", "kind": "uav", "support_level": 0, "confidence": 0.8, "lat": 50.1, "lon": 36.24, "in_alert_zone": true}
  ],
  "alerts": [
    {"id": "a-live", "kind": "uav_alert", "lat": 50.0, "lon": 36.2, "radius_m": 5000.0, "uav_type": "quad", "expires_at": "{{now+60m}}", "area_name": "Тестове", "started_at": "{{now-20m}}", "updated_at": "{{now-5m}}"},
    {"id": "a-old", "kind": "uav_alert", "lat": 50.0, "lon": 36.5, "radius_m": 5000.0, "expires_at": "{{now-5m}}"},
    {"id": "a-obl", "kind": "air_alert", "lat": 51.0, "lon": 37.5, "radius_m": 40000.0, "expires_at": "{{now+60m}}"}
  ],
  "crowd_alarms": [
    {"id": "c-live", "lat": 49.8, "lon": 36.3, "radius_m": 3000.0, "confidence": 0.7, "expires_at": "{{now+20m}}"},
    {"id": "c-old", "lat": 49.8, "lon": 36.4, "radius_m": 3000.0, "confidence": 0.7, "expires_at": "{{now-1m}}"}
  ],
  "waves": [
    {"id": "w-live", "apex_lat": 50.5, "apex_lon": 36.6, "axis_deg": 0.0, "half_min_m": 2000.0, "spread": 0.2, "trev_near_m": 5000.0, "trev_far_m": 35000.0, "dang_near_m": 35000.0, "dang_far_m": 70000.0, "expires_at": "{{now+60m}}"},
    {"id": "w-old", "apex_lat": 50.5, "apex_lon": 36.9, "axis_deg": 0.0, "half_min_m": 2000.0, "spread": 0.2, "trev_near_m": 5000.0, "trev_far_m": 35000.0, "dang_near_m": 35000.0, "dang_far_m": 70000.0, "expires_at": "{{now-1m}}"}
  ]
}"""
    }
}
