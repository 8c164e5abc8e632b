/*
 * Robolectric tests that drive a PushService instance directly, handing it a new token or data
 * messages, and check what reaches the test server and the shadow NotificationManager. The first
 * test seeds push settings and a revoked auth token, then polls until the server holds a
 * subscription. The second sends messages before and after granting notification permission and
 * counts what was posted.
 */
package com.example.uavd.push

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.uavd.R
import com.example.uavd.data.AuthStore
import com.example.uavd.data.PushSettings
import com.example.uavd.data.SettingsStore
import com.example.uavd.freshServer
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** PushService's message and token rules, and PushSync's single re-registration on 401. */
@RunWith(RobolectricTestRunner::class)
class PushRulesTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own server, which stop() shuts
     * down.
     */
    private val server = freshServer()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Its callbacks are called directly, so no real push delivery is involved.
     */
    private val service = Robolectric.buildService(PushService::class.java).create().get()

    @After
    fun stop() = server.shutdown()

    @Test
    fun newTokenResyncsWithAFreshTokenAfter401() {
        runBlocking {
            SettingsStore(app).setPush(PushSettings("Суми", 50.91, 34.8, PushSettings.SCOPE_CITY))
            // The server should reject this token with 401, which makes the sync register again
            // and store the new token.
            AuthStore(app).setToken("revoked")
        }
        service.onNewToken("new-fcm-token")
        val end = System.currentTimeMillis() + 10_000
        // The re-sync runs asynchronously, so the main looper is idled in 20 ms steps until a
        // subscription lands or 10 s pass.
        while (server.subscriptions.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // single() fails if the 401 produced more than one subscription, and the subscription's
        // key must equal the token AuthStore ended up with.
        val (token, body) = server.subscriptions.entries.single()
        assertTrue(body, "\"city_name\":\"Суми\"" in body && "\"scope\":\"city\"" in body)
        assertEquals(token, runBlocking { AuthStore(app).token() })
    }

    @Test
    fun oneNotificationPerZoneOnlyWithPermission() {
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun message(vararg kv: Pair<String, String>) = service.onMessageReceived(RemoteMessage(mapOf(*kv)))

        message("zone_id" to "z1", "kind" to "missile_alert", "area_name" to "Суми")
        // POST_NOTIFICATIONS is not yet granted, so nothing is posted.
        assertEquals(0, nm.allNotifications.size)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // No zone_id: given the count of two below, this message posts nothing.
        message("kind" to "missile_alert")
        message("zone_id" to "z1", "kind" to "missile_alert", "area_name" to "Суми")
        message("zone_id" to "z2", "kind" to "air_alert", "area_name" to "Київ")
        // The clear for z1 takes the place of z1's missile notification instead of adding one,
        // which leaves z1's clear and z2's air alert.
        message("zone_id" to "z1", "kind" to "missile_alert", "type" to "clear", "area_name" to "Суми")
        val titles = nm.allNotifications.map { it.extras.getString("android.title") }
        assertEquals(setOf(app.getString(R.string.push_clear_title), app.getString(R.string.alert_kind_air_alert)), titles.toSet())
        assertEquals(2, titles.size)
    }
}
