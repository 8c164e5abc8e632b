/*
 * Unit tests of the rules beneath the feed and the reports: settlement, reverse and IP-location
 * parsing, expiry checks, reconnect backoff, concurrent flushes of OfflineQueue, and the
 * PostResult that Api returns for each kind of POST outcome. Only the last test starts a
 * LocalServer, and it shuts the server down in finally.
 */
package com.example.uavd.data

import com.example.uavd.geo.LatLng
import com.example.uavd.stubserver.LocalServer
import java.time.Instant
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Rules under the live feed and the reports: parsing, expiry, backoff and the POST results. */
class DataRulesTest {
    /**
     * Builds one geocoder feature as JSON. A null name omits the key, a null country writes JSON
     * null, and coordinates come in lon, lat order.
     */
    private fun feature(name: String?, cc: String?, coords: String) =
        """{"geometry":{"coordinates":$coords},"properties":{${name?.let { "\"name\":\"$it\"," } ?: ""}"countrycode":${cc?.let { "\"$it\"" }},"state":"S"}}"""

    @Test
    fun settlementsAreFilteredBeforeTheCapAndReadAsLonLat() {
        // Each bad feature fails one check: no name, a country other than UA or RU, a single
        // coordinate, or a null country.
        val bad = listOf(feature(null, "UA", "[30,50]"), feature("Minsk", "BY", "[27,53]"), feature("X", "UA", "[30]"), feature("Y", null, "[30,50]"))
        val good = (1..6).map { feature("T$it", if (it % 2 == 0) "ru" else "UA", "[36.$it,50.$it]") }
        val hits = parseSettlements("""{"features":[${(bad + good).joinToString(",")}]}""")
        // Six good hits survive but only five are kept, showing that the filter runs before the
        // cap; the lowercase ru comes back as RU.
        assertEquals(listOf("T1", "T2", "T3", "T4", "T5"), hits.map { it.name })
        assertEquals(SettlementHit("T2", "S", "RU", LatLng(50.2, 36.2)), hits[1])
        assertTrue(parseSettlements("not json").isEmpty())
        // A name that is a single space is skipped, and the next feature's name is returned.
        assertEquals("T1", parseReverse("""{"features":[${feature(" ", "UA", "[0,0]")},${good[0]}]}"""))
        assertNull(parseReverse("{"))
        assertNull(parseIpLocation("""{"latitude":50.0}"""))
        assertEquals(LatLng(50.0, 36.2), parseIpLocation("""{"latitude":50.0,"longitude":36.2,"city":"x"}"""))
    }

    @Test
    fun anAlertIsActiveOnlyStrictlyBeforeItsExpiry() {
        val now = Instant.parse("2026-01-01T12:00:00Z")
        assertTrue(isAlertActive(AlertDto("a", "uav_alert", expiresAt = "2026-01-01T12:00:01Z"), now))
        // Expiry exactly at now already counts as inactive, and an expiry that does not parse is
        // inactive too.
        assertFalse(isAlertActive(AlertDto("a", "uav_alert", expiresAt = "2026-01-01T12:00:00Z"), now))
        assertFalse(isWaveActive(WaveDto("w", expiresAt = "soon"), now))
        assertFalse(isCrowdAlarmActive(CrowdAlarmDto("c"), now))
    }

    @Test
    fun reconnectBackoffDoublesUpToThirtySeconds() {
        // Delays double from one second per attempt: attempt 4 gives 1000·2⁴ = 16000 ms, and from
        // attempt 5 the 32000 ms result is capped at 30000, a cap that still holds at attempt 70.
        assertEquals(listOf(1_000L, 2_000L, 4_000L, 16_000L, 30_000L, 30_000L), listOf(0, 1, 2, 4, 5, 70).map { reconnectDelayMs(it) })
    }

    @Test
    fun twoFlushesAtOnceSendEachQueuedItemOnceInOrder() = runBlocking {
        val queue = OfflineQueue<Int>()
        (1..3).forEach(queue::enqueue)
        val sent = mutableListOf<Int>()
        val online = CompletableDeferred<Unit>()
        // Every send suspends until online completes, so both flushes are started and parked
        // before any item is sent.
        val sender: suspend (Int) -> Boolean = { online.await(); sent += it; true }
        val flushes = listOf(launch { queue.flush(sender) }, launch { queue.flush(sender) })
        // Lets both launched flushes run up to their first suspension before the sender is
        // released.
        yield()
        online.complete(Unit)
        flushes.joinAll()
        assertEquals(listOf(1, 2, 3), sent)
        assertEquals(0, queue.size())
    }

    @Test
    fun postResultsTellARejectedTokenFromOtherFailures() {
        val server = LocalServer().start()
        try {
            val api = Api(server.url)
            val obs = ObservationDto(50.0, 36.0, 90.0, "2026-01-01T12:00:00Z")
            // A post without a token gives FAILED rather than UNAUTHORIZED, an unknown token gives
            // UNAUTHORIZED, and a closed port gives FAILED, so only the registered token's post is
            // stored.
            assertEquals(PostResult.FAILED, api.postObservation(obs, null))
            assertEquals(PostResult.UNAUTHORIZED, api.postObservation(obs, "unknown"))
            val token = api.register()!!
            assertEquals(PostResult.OK, api.postObservation(obs, token))
            assertEquals(PostResult.FAILED, Api("http://127.0.0.1:1").postObservation(obs, token))
            assertEquals(1, server.observations.size)
        } finally {
            server.shutdown()
        }
    }
}
