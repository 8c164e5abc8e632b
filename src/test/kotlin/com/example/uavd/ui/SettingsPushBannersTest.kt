/*
 * Robolectric Compose tests that launch MainActivity against a fresh test server and drive the
 * Settings screen, push subscription, notification tap and update banners through the UI. They
 * check what SettingsStore saves, which intents are started and what the server receives. Every
 * launch first seeds the store so that onboarding and both banners are skipped, unless a test's
 * prep overrides this. Launched scenarios are collected and closed, along with the server, after
 * each test. Store writes and server calls land asynchronously, so the helpers wait on the compose
 * rule with a 10 s limit instead of asserting at once.
 */
package com.example.uavd.ui

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.uavd.freshServer
import com.example.uavd.MainActivity
import com.example.uavd.R
import com.example.uavd.data.LayerVisibility
import com.example.uavd.data.Role
import com.example.uavd.data.SettingsStore
import com.example.uavd.data.ThemeMode
import com.example.uavd.location.PositionMode
import com.example.uavd.map.InputMode
import com.example.uavd.push.PushService
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Jobs 8, 9 and 10: Settings, push subscription and notification tap, update / what's-new banners. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h780dp")
class SettingsPushBannersTest {
    private val server = freshServer()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val store = SettingsStore(app)
    /**
     * Holds every launched scenario, including the relaunch in the banner test, so stop() can
     * close them all.
     */
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    @get:Rule
    val rule = createEmptyComposeRule()

    @After
    fun stop() {
        scenarios.forEach { it.close() }
        server.shutdown()
    }

    private fun str(id: Int) = app.getString(id)

    /** Starts MainActivity past onboarding with no push and no banner due, after [prep]. */
    private fun launch(intent: Intent = Intent(app, MainActivity::class.java), prep: suspend SettingsStore.() -> Unit = {}) =
        ActivityScenario.launch<MainActivity>(intent.also {
            // The seeding runs while the intent is built, before the activity starts. It sets the
            // viewer role, no push, update dismissed at 10 and what's-new seen at 9, the same
            // values the banner test expects after dismissal. prep runs last so it can override
            // any of these.
            runBlocking { store.setRole(Role.VIEWER); store.clearPush(); store.setDismissedUpdate(10); store.setWhatsNewSeen(9); store.prep() }
        }).also { scenarios += it }

    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Waits for [cond] while the main looper runs, as it does on a phone. */
    private fun until(cond: () -> Boolean) = rule.waitUntil(10_000) { rule.waitForIdle(); cond() }

    /**
     * Rows can sit below the fold in the 780dp-high window, so each click scrolls to its row
     * first.
     */
    private fun click(id: Int) = rule.onNodeWithText(str(id)).performScrollTo().performClick()

    private fun openSettings() {
        rule.onNodeWithContentDescription(str(R.string.cd_menu)).performClick()
        waitFor(str(R.string.settings_title))
    }

    /** Types into the last search field on screen and picks the suggestion starting with [name]. */
    private fun pickSettlement(name: String) {
        // Only the first four letters are typed, so the match comes from a prefix search. The
        // suggestion row is then found by the name followed by a comma.
        rule.onAllNodes(hasSetTextAction()).onLast().performScrollTo().performTextInput(name.take(4))
        rule.waitUntil(10_000) { rule.onAllNodesWithText("$name,", substring = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithText("$name,", substring = true).onLast().performScrollTo().performClick()
    }

    /**
     * Draws the whole decor view into a bitmap and samples a pixel 4 px from the left edge at
     * mid-height. A luminance below 0.5 counts as the dark theme.
     */
    private fun surfaceIsDark(scenario: ActivityScenario<MainActivity>): Boolean {
        var pixel = 0
        scenario.onActivity {
            val decor = it.window.decorView
            val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(bmp))
            pixel = bmp.getPixel(4, decor.height / 2)
        }
        return Color(pixel).luminance() < 0.5f
    }

    private fun nextStarted(): Intent = shadowOf(app).nextStartedActivity

    /**
     * The extra that the permission request intent carries; it is used both to read the
     * permissions asked for and to build the reply.
     */
    private val PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"

    @Test
    fun settingsRowsWorkAreStoredAndBackCloses() {
        val scenario = launch()
        var layers = runBlocking { store.loadLayers() }
        val relax = runBlocking { store.loadRelaxInZone() }
        openSettings()

        click(R.string.theme_dark)
        // Waits instead of asserting, because the theme only changes after the store write and a
        // recomposition.
        until { surfaceIsDark(scenario) }
        click(R.string.theme_light)
        until { !surfaceIsDark(scenario) }
        val toggles = rule.onAllNodes(isToggleable()) // push, waves, wave ticks, tracks, oblast, relax
        // Each lambda applies the same flip to the expected layers as its click does, so the
        // stored layers can be compared whole after every click. The clicks use toggles 1 to 4,
        // which puts the layer switches right after the push switch.
        listOf<(LayerVisibility) -> LayerVisibility>({ it.copy(waves = !it.waves) }, { it.copy(waveTicks = !it.waveTicks) },
            { it.copy(tracks = !it.tracks) }, { it.copy(oblastAlerts = !it.oblastAlerts) }).forEachIndexed { i, flip ->
            toggles[i + 1].performScrollTo().performClick()
            layers = flip(layers)
            until { runBlocking { store.loadLayers() } == layers }
        }
        // Toggle 5 is the relax-in-zone switch, checked below as the opposite of its initial
        // value.
        toggles[5].performScrollTo().performClick()
        // The node labelled 3 sets the minimum support that loadMinSupport() must return.
        rule.onNodeWithText("3").performScrollTo().performClick()
        click(R.string.input_mode_free)
        click(R.string.position_mode_city)
        click(R.string.position_city_row)
        pickSettlement("Чугуїв")
        // pickSettlement returns before the pin is saved, so this waits for the stored city name.
        until { runBlocking { store.loadCityPin()?.cityName == "Чугуїв" } }
        runBlocking {
            assertEquals(ThemeMode.LIGHT, store.loadThemeMode())
            assertEquals(!relax, store.loadRelaxInZone())
            assertEquals(3, store.loadMinSupport())
            assertEquals(InputMode.FREE, store.load().inputMode)
            assertEquals(PositionMode.CITY, store.loadPositionMode())
        }

        click(R.string.bot_row)
        assertEquals("https://t.me/example_feedback_bot?start=and_0-9-1_set", nextStarted().dataString)
        click(R.string.channel_row)
        assertEquals("https://t.me/example_channel", nextStarted().dataString)
        click(R.string.contact_row)
        nextStarted().let { assertEquals(Intent.ACTION_SENDTO to "mailto:contact@example.com", it.action to it.dataString) }
        click(R.string.revoke_permissions)
        nextStarted().let { assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:${app.packageName}", it.action to it.dataString) }
        // Opening the app's system settings also closes the Settings screen.
        rule.onNodeWithText(str(R.string.settings_title)).assertDoesNotExist()

        openSettings()
        rule.onNodeWithContentDescription(str(R.string.action_back)).performClick()
        rule.onNodeWithText(str(R.string.settings_title)).assertDoesNotExist()
        openSettings()
        // System back closes Settings just as the on-screen back button does, and it must not
        // finish the activity.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText(str(R.string.settings_title)).assertDoesNotExist()
        scenario.onActivity { assertTrue(!it.isFinishing) }
    }

    @Test
    fun pushSubscribeAsksPermissionThenScopeAndUnsubscribe() {
        val scenario = launch()
        openSettings()
        val pushSwitch = rule.onAllNodes(isToggleable())[0]
        // Robolectric records the permission request as a started activity. The helper checks that
        // it asks only for POST_NOTIFICATIONS and replies as the dialog would, with the given
        // result.
        fun answerPermission(result: Int) = scenario.onActivity {
            val ask = nextStarted() // the system's permission dialog, answered as the user would
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), ask.getStringArrayExtra(PERMISSION_NAMES)?.toList())
            shadowOf(it).receiveResult(ask, Activity.RESULT_OK, Intent().putExtra(PERMISSION_NAMES, arrayOf(Manifest.permission.POST_NOTIFICATIONS))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result)))
        }

        pushSwitch.performClick()
        pickSettlement("Харків")
        // A denial shows the permission-denied message, so the flow is started again from the
        // switch.
        answerPermission(PackageManager.PERMISSION_DENIED)
        waitFor(str(R.string.push_permission_denied))
        pushSwitch.performClick()
        pickSettlement("Харків")
        // The grant is also set on the shadow app, so later permission checks see it and not only
        // the result intent.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        answerPermission(PackageManager.PERMISSION_GRANTED)
        // FirebaseMessaging hands out one token per process, so this is the token the app sent.
        val fcm = FirebaseMessaging.getInstance().token.result
        until { server.subscriptions.values.any { "Харків" in it } }
        val body = server.subscriptions.values.single()
        // The first subscription goes out with scope oblast; the next steps switch it to city.
        assertTrue(body, "\"fcm_token\":\"$fcm\"" in body && "\"scope\":\"oblast\"" in body)

        rule.onNodeWithContentDescription(str(R.string.push_city_row)).performClick()
        click(R.string.push_scope_city)
        until { server.subscriptions.values.any { "\"scope\":\"city\"" in it } }
        pushSwitch.performClick()
        // Turning push off must send a delete and leave no subscription on the server.
        until { server.deletes.isNotEmpty() && server.subscriptions.isEmpty() }
    }

    @Test
    fun pushNotificationTapOpensTheAlertDetail() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val service = Robolectric.buildService(PushService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(mapOf("zone_id" to "al-1001", "kind" to "uav_danger", "area_name" to "Харків")))
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(str(R.string.alert_kind_uav_danger), n.extras.getString("android.title"))
        assertEquals("Харків", n.extras.getString("android.text"))

        // The notification's content intent is used as the launch intent, which reproduces a tap
        // on it.
        launch(shadowOf(n.contentIntent).savedIntent)
        waitFor(str(R.string.alert_where))
        rule.onNodeWithText("Харків").assertExists()
    }

    @Test
    fun bannersShowOnceAndDismissalsSurviveARestart() {
        // A dismissed update of 0 and what's-new seen at 8 make both banners due on this launch.
        launch { setDismissedUpdate(0); setWhatsNewSeen(8) }
        waitFor(str(R.string.update_available))
        rule.onNodeWithText("Crowd alarms on the map; faster settlement search.").assertExists()
        rule.onNodeWithText(str(R.string.update_download)).performClick()
        // The download link opens while the banner stays; dismissing it then brings up what's new.
        assertEquals("https://example.org/uavd/uavd-0.9.2.apk", nextStarted().dataString)
        rule.onNodeWithText(str(R.string.update_dismiss)).performClick()
        val whatsNew = app.getString(R.string.whats_new_title, "0.9.1")
        waitFor(whatsNew)
        rule.onNodeWithText(str(R.string.update_available)).assertDoesNotExist()
        rule.onNodeWithText(str(R.string.update_dismiss_ok)).performClick()
        rule.onNodeWithText(whatsNew).assertDoesNotExist()
        // Both dismissals are saved asynchronously, so this waits for the values that launch()
        // seeds.
        until { runBlocking { store.loadDismissedUpdate() == 10 && store.loadWhatsNewSeen() == 9 } }

        // The relaunch checks that the saved dismissals still hold on a fresh start.
        scenarios.removeAt(0).close()
        ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }
        // An open socket shows the app has reached the server. The extra 500 ms gives a late
        // banner time to appear before the checks that it does not.
        until { server.openSockets > 0 }
        Thread.sleep(500)
        rule.onNodeWithText(str(R.string.update_available)).assertDoesNotExist()
        rule.onNodeWithText(whatsNew).assertDoesNotExist()
    }
}
