/*
 * Robolectric UI tests that run MainActivity against a local server the way a user would: drawing
 * a bearing to report a sighting, raising an alarm through the role and position prompts, and
 * setting the position from Settings, a location fix and the map's search bar. The server starts
 * in a field initialiser, before the compose rule launches the activity, and @Before stores a
 * viewer role so each test begins past onboarding. Results are checked in three places: the
 * request bodies the server recorded, the activity's MainViewModel and the stored settings.
 */
package com.example.uavd

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.example.uavd.data.Role
import com.example.uavd.data.SettingsStore
import com.example.uavd.location.PinSource
import com.example.uavd.location.PositionMode
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapView
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Jobs 3-5: report a sighting, raise an alarm, get a position — as a user runs them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w400dp-h780dp")
class ReportAlarmPositionTest {
    /**
     * Runs at construction, before the rule below starts MainActivity, so the app's stores are
     * reset and its addresses point at this server when the activity first reads them.
     */
    private val server = freshServer().also {
        it.setVersion("""{"versionCode": 9, "versionName": "0.9.1", "url": "", "notes": ""}""")
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val app get() = rule.activity.application
    /**
     * Fetched through the activity's ViewModelStore, so repeated calls return the same
     * activity-scoped instance rather than building a new one.
     */
    private val vm get() = ViewModelProvider(rule.activity)[MainViewModel::class.java]
    private fun str(id: Int) = rule.activity.getString(id)

    @Before
    fun pastOnboarding() {
        // Storing any role ends first-launch onboarding; waiting for idle lets the UI recompose
        // before a test clicks.
        vm.chooseRole(Role.VIEWER)
        rule.waitForIdle()
    }

    @After
    fun stop() = server.shutdown()

    /**
     * Grants the given permission to the application and seeds the shadow LocationManager's last
     * known network fix, so any read of the last known location sees these coordinates.
     */
    private fun fixAt(permission: String, lat: Double, lon: Double) {
        shadowOf(app).grantPermissions(permission)
        val loc = Location(LocationManager.NETWORK_PROVIDER).apply { latitude = lat; longitude = lon }
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, loc)
    }

    /**
     * Walks the view tree one level at a time from the decor view. The sequence ends when a level
     * yields no children, and the first MapView found is returned.
     */
    private fun map() = generateSequence(listOf<View>(rule.activity.window.decorView)) { level ->
        level.filterIsInstance<ViewGroup>().flatMap { g -> (0 until g.childCount).map(g::getChildAt) }.ifEmpty { null }
    }.flatten().filterIsInstance<MapView>().first().mapLibreMap

    /** Waits, running the main looper too (the view models resume there), for [done]. */
    private fun until(done: () -> Boolean) = rule.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); done() }
    private fun json(body: String) = Json.parseToJsonElement(body).jsonObject
    /**
     * Requiring a click action leaves out non-clickable copies of the same label, since onNode
     * fails when more than one node matches.
     */
    private fun clickText(s: String) = rule.onNode(hasText(s) and hasClickAction()).performClick()
    /**
     * Types into the last text field on screen and waits up to five seconds for the server's
     * suggestion to appear. It then scrolls to the suggestion if asked and clicks it.
     */
    private fun pickSettlement(query: String, suggestion: String, scroll: Boolean = false) {
        rule.onAllNodes(hasSetTextAction()).onLast().performTextInput(query)
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(suggestion)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(suggestion).apply { if (scroll) performScrollTo() }.performClick()
    }

    @Test
    fun reportSightingByDrawingABearing() {
        fixAt(Manifest.permission.ACCESS_FINE_LOCATION, 49.9935, 36.2304)
        rule.onNodeWithContentDescription(str(R.string.fab_report)).performClick()
        clickText(str(R.string.track_enable)) // rationale sheet: enabling sets the track role
        assertEquals(Role.TRACK, vm.role.value)
        clickText(str(R.string.uav_jet))
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(6f) } // 10 min
        clickText(str(R.string.action_draw_by_finger))
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(str(R.string.tracks_drawing_hint))).fetchSemanticsNodes().isNotEmpty() }

        rule.onRoot().performTouchInput { swipe(center, center + Offset(0f, -20f), 200) } // north, under MIN_DRAG_PX: ignored
        val revoked = server.tokens.onEach(server::revoke) // a 401 re-registers once and sends again
        rule.onRoot().performTouchInput { swipe(center, center + Offset(300f, 0f), 300) } // due east
        until { server.observations.isNotEmpty() }
        val obs = json(server.observations.single().body)
        assertEquals(49.9935, obs["observer_lat"]!!.jsonPrimitive.double, 1e-6)
        assertEquals(36.2304, obs["observer_lon"]!!.jsonPrimitive.double, 1e-6)
        assertEquals(90.0, obs["azimuth_deg"]!!.jsonPrimitive.double, 2.0)
        assertEquals("jet", obs["uav_type"]!!.jsonPrimitive.content)
        assertEquals("gps", obs["pos_source"]!!.jsonPrimitive.content)
        // The stored observation must carry a token issued after the revocation, showing that the
        // resend used the new registration.
        assertTrue(server.observations.single().token !in revoked)
        // observed_at should lie about ten minutes back, the slider's stop, with 30 s allowed for
        // the test's own runtime.
        val ago = java.time.Duration.between(java.time.Instant.parse(obs["observed_at"]!!.jsonPrimitive.content), java.time.Instant.now())
        assertEquals(600.0, ago.seconds.toDouble(), 30.0)
        rule.onNodeWithText(str(R.string.snackbar_sent)).assertExists()
        rule.onNodeWithText(str(R.string.tracks_drawing_hint)).assertDoesNotExist()
        assertEquals(600L, runBlocking { SettingsStore(app).load().secondsAgo }) // the slider's choice was stored
    }

    @Test
    fun alarmAsksRoleThenPositionThenSends() {
        rule.onNodeWithContentDescription(str(R.string.fab_alarm)).performClick()
        // Two Next clicks step through the pager's first pages to the alarm page, where enabling
        // alarms sets the role.
        clickText(str(R.string.onboarding_next))
        clickText(str(R.string.onboarding_next))
        clickText(str(R.string.alarm_enable)) // role picker resumes the flow: no position -> prompt
        rule.onNodeWithText(str(R.string.position_prompt_title)).assertExists()
        pickSettlement("Харк", "Харків, Харківська область")
        assertEquals(PositionMode.CITY, vm.positionMode.value)
        rule.onNodeWithText("Харків").assertExists() // the alarm sheet names the city pin
        clickText(str(R.string.action_set_alarm))
        until { server.alarms.isNotEmpty() }
        val alarm = json(server.alarms.single().body)
        // The alarm takes the coordinates the server returned for the picked settlement, and a
        // city pin is reported with pos_source manual rather than gps.
        assertEquals(49.9935, alarm["lat"]!!.jsonPrimitive.double, 1e-6)
        assertEquals("manual", alarm["pos_source"]!!.jsonPrimitive.content)
        rule.onNodeWithText(str(R.string.snackbar_alarm_sent)).assertExists()
    }

    @Test
    fun positionFromSettingsFixAndMapSearch() {
        rule.onNodeWithContentDescription(str(R.string.cd_menu)).performClick()
        // Scrolled into view before clicking; choosing city mode brings up the Settings search
        // used on the next line.
        rule.onNodeWithText(str(R.string.position_mode_city)).performScrollTo().performClick()
        pickSettlement("Льв", "Львів, Львівська область", scroll = true) // Settings' city search sets the city pin
        until { vm.pin.value?.cityName == "Львів" }
        fixAt(Manifest.permission.ACCESS_COARSE_LOCATION, 50.45, 30.52)
        rule.onNodeWithText(str(R.string.position_mode_coarse)).performClick() // granted: the fix places the GPS pin
        until { vm.pin.value?.source == PinSource.GPS }
        rule.onNodeWithText(str(R.string.position_mode_fine)).performClick() // not granted: asked for
        // Checks that choosing fine mode makes the activity request exactly ACCESS_FINE_LOCATION.
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), shadowOf(rule.activity).lastRequestedPermission?.requestedPermissions?.toList())
        // Backing out leaves Settings, so the map's search bar is on screen for the last step.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

        // A second MainViewModel built on the same application loads stored state. Its pin coming
        // back as GPS with longitude 30.52 shows that the fix was saved.
        val restarted = MainViewModel(app) // the GPS pin is read back
        until { restarted.pin.value?.source == PinSource.GPS }
        assertEquals(30.52, restarted.pin.value!!.pos.lng, 1e-9)

        pickSettlement("Харк", "Харків, Харківська область") // the map's search bar moves the camera
        // The camera centres on the suggestion's longitude, the same coordinates the alarm test
        // sent for this settlement.
        assertEquals(36.2304, map().cameraPosition.target.longitude, 1e-6)
    }
}
