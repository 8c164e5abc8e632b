/*
 * Exercises MainViewModel, WsClient and Geocoder against a local server with no UI. The tests
 * cover token registration on the first submit, one re-registration and resend after a 401, web
 * socket snapshots replacing the track list, reconnects after close and connect, and settlement
 * search and reverse lookup. freshServer restarts the server for each test, and the view model is
 * built lazily so it is created only after that reset.
 */
package com.example.uavd.data

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.uavd.MainViewModel
import com.example.uavd.freshServer
import com.example.uavd.geo.LatLng
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app against the local backend stand-in: registration, reports, the 401 path, the live feed and search. */
@RunWith(RobolectricTestRunner::class)
class BackendTest {
    private val server = freshServer()
    private val vm by lazy { MainViewModel(ApplicationProvider.getApplicationContext()) }

    @After
    fun stop() = server.shutdown()

    /**
     * Polls up to 200 times 25 ms apart, about five seconds, idling the main looper each round so
     * work posted there runs. It fails with the label if the condition never holds.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(25)
        }
        fail("timed out waiting for $what")
    }

    @Test
    fun registersThenSubmitsWithTheToken() {
        vm.submit(LatLng(50.0, 36.2), 45.0, 120, "quad", "gps")
        waitFor("observation") { server.observations.size == 1 }
        val posted = server.observations.single()
        // Exactly one token exists and it is the one the observation was sent with, so submit
        // registered before posting.
        assertEquals(setOf(posted.token), server.tokens)
        assertTrue(posted.body, posted.body.contains("\"azimuth_deg\":45.0") && posted.body.contains("\"pos_source\":\"gps\""))
    }

    @Test
    fun rejectedTokenRegistersAgainAndResendsOnce() {
        vm.submit(LatLng(50.0, 36.2), 10.0, 0, null)
        waitFor("first observation") { server.observations.size == 1 }
        val old = server.tokens.single()
        server.revoke(old)
        vm.submit(LatLng(50.0, 36.2), 20.0, 0, null)
        waitFor("resent observation") { server.observations.size == 2 }
        assertNotEquals(old, server.observations.last().token)
        // Revoking removed the old token and re-registering added one, so the count is back to
        // one.
        assertEquals(1, server.tokens.size)
    }

    @Test
    fun snapshotOverTheWebSocketReachesTheTracks() {
        vm.start()
        waitFor("tracks") { vm.tracks.value.isNotEmpty() }
        assertEquals(listOf("trk-7f3a91c2", "trk-2b5e0d44", "trk-c9d18e07"), vm.tracks.value.map { it.id })
        waitFor("connected") { vm.isConnected.value }
        server.setSnapshot("""{"type":"snapshot","tracks":[]}""")
        waitFor("emptied tracks") { vm.tracks.value.isEmpty() }
    }

    @Test
    fun aClientClosedAndConnectedAgainStillReconnects() {
        val frames = AtomicInteger()
        // The token provider reads the server's current single token, so after the revoke and
        // newToken below the client picks up the replacement when it reconnects.
        val ws = WsClient(server.wsUrl, tokenProvider = { server.tokens.singleOrNull() }, onSnapshot = { frames.incrementAndGet() })
        server.newToken()
        // Closing before the first connect checks that close does not stop a later connect from
        // working.
        ws.close()
        ws.connect()
        waitFor("first frame") { frames.get() == 1 }
        server.revoke(server.tokens.single())
        server.newToken()
        waitFor("a frame after the reconnect") { frames.get() == 2 }
        ws.close()
    }

    @Test
    fun searchKeepsAtMostFiveUkrainianOrRussianSettlements() {
        val hits = Geocoder().search("а")
        assertEquals(MAX_SUGGESTIONS, hits.size)
        assertTrue(hits.toString(), hits.all { it.countryCode == "UA" || it.countryCode == "RU" })
        assertTrue(Geocoder().search("Минск").isEmpty())
        assertEquals("Харків", Geocoder().reverse(LatLng(49.99, 36.23)))
    }
}
