// Local stand-in for the app's backend (register, observations, alarms, subscription, version.json, WebSocket), the Photon geocoder (/api, /reverse) and the IP lookup (/json/).
// Data files beside it: settlements.geojson, ip-locations.json, snapshot.json, version.json.
// Expiry scheme: in a snapshot, "{{now+120m}}" / "{{now-30m}}" is replaced by that ISO-8601 instant each time the frame is sent.
package com.example.uavd.stubserver

import java.io.File
import java.net.InetAddress
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * One HTTP + WebSocket server on 127.0.0.1. Tokens come from `POST /register`; the authed routes
 * and the WebSocket upgrade answer 401 to any other token. Everything posted is kept for read-back.
 */
class LocalServer(dataDir: File = File("stubs/server")) {
    /** One body the app sent, with the token it came with. */
    data class Posted(val token: String, val body: String)

    private val server = MockWebServer()
    private val clients = ConcurrentHashMap<String, String>()          // token -> client_id
    private val _observations = CopyOnWriteArrayList<Posted>()
    private val _alarms = CopyOnWriteArrayList<Posted>()
    private val _subscriptions = ConcurrentHashMap<String, String>()   // token -> current body
    private val _deletes = CopyOnWriteArrayList<String>()              // tokens that unsubscribed
    private val sockets = ConcurrentHashMap<WebSocket, String>()       // open socket -> its token
    private val lock = Any()                                           // orders snapshot changes and sends
    private var snapshot = File(dataDir, "snapshot.json").readText()
    @Volatile private var version = File(dataDir, "version.json").readText()
    private val settlements: List<JsonObject> = Json.parseToJsonElement(File(dataDir, "settlements.geojson").readText())
        .jsonObject.getValue("features").jsonArray.map { it.jsonObject }
    private val ipTable: JsonObject = Json.parseToJsonElement(File(dataDir, "ip-locations.json").readText()).jsonObject

    val tokens: Set<String> get() = clients.keys.toSet()
    val observations: List<Posted> get() = _observations.toList()
    val alarms: List<Posted> get() = _alarms.toList()
    val subscriptions: Map<String, String> get() = _subscriptions.toMap()
    val deletes: List<String> get() = _deletes.toList()
    /** Number of WebSocket clients connected right now. */
    val openSockets: Int get() = sockets.size
    val port: Int get() = server.port
    val url: String get() = "http://127.0.0.1:${server.port}"
    val wsUrl: String get() = "ws://127.0.0.1:${server.port}/ws"

    fun start(): LocalServer = apply {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                try { route(request) } catch (e: Exception) { json(500, error(e.toString())) }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    fun shutdown() {
        sockets.keys.forEach { it.close(1001, "server shutdown") }
        sockets.clear()
        server.shutdown()
    }

    /** Issues a token as `POST /register` does (tests may also call it directly). */
    fun newToken(): String = UUID.randomUUID().toString().also { clients[it] = UUID.randomUUID().toString() }

    /** Forgets [token]: its next request or upgrade gets 401, and its open sockets are sent close 1008. */
    fun revoke(token: String) {
        clients.remove(token)
        sockets.filterValues { it == token }.keys.forEach { sockets.remove(it); it.close(1008, "token revoked") }
    }

    /** Stores the `{"type":"snapshot",...}` frame and sends it to every open socket. */
    fun setSnapshot(json: String) = synchronized(lock) {
        snapshot = json
        val frame = stamp(json)
        sockets.keys.forEach { it.send(frame) }
    }

    fun setVersion(json: String) { version = json }

    private fun route(r: RecordedRequest): MockResponse {
        val u = r.requestUrl ?: return json(400, error("bad request line"))
        val token = r.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()?.takeIf { clients.containsKey(it) }
        if (r.getHeader("Upgrade").equals("websocket", ignoreCase = true)) {
            return if (token == null) json(401, error("unknown token")) else MockResponse().withWebSocketUpgrade(socketListener(token))
        }
        return when ("${r.method} ${u.encodedPath}") {
            "POST /register" -> newToken().let { t -> json(200, buildJsonObject { put("client_id", clients[t]); put("token", t) }.toString()) }
            "POST /observations" -> accept(token, r) { t, body -> _observations += Posted(t, body) }
            "POST /v1/alarms" -> accept(token, r) { t, body -> _alarms += Posted(t, body) }
            "PUT /v1/subscription" -> accept(token, r) { t, body -> _subscriptions[t] = body }
            "DELETE /v1/subscription" -> accept(token, r) { t, _ -> _subscriptions.remove(t); _deletes += t }
            "GET /version.json" -> json(200, version)
            "GET /api" -> search(u.queryParameter("q"), u.queryParameter("limit")?.toIntOrNull(), u.queryParameterValues("osm_tag").filterNotNull())
            "GET /reverse" -> reverse(u.queryParameter("lat")?.toDoubleOrNull(), u.queryParameter("lon")?.toDoubleOrNull())
            // Bound to 127.0.0.1 only, so a direct caller is always on the loopback; a proxy's
            // X-Forwarded-For names another caller, as does ipapi's own /{ip}/json/ form.
            "GET /json/" -> ipLookup(r.getHeader("X-Forwarded-For")?.substringBefore(',')?.trim() ?: "127.0.0.1")
            else -> if (r.method == "GET" && u.pathSegments.size == 3 && u.pathSegments[1] == "json") ipLookup(u.pathSegments[0])
                    else json(404, error("no route for ${r.method} ${u.encodedPath}"))
        }
    }

    /** Authed write: 401 for an unknown token, 400 for a body that is not JSON, else keeps it. */
    private fun accept(token: String?, r: RecordedRequest, keep: (String, String) -> Unit): MockResponse {
        if (token == null) return json(401, error("unknown token"))
        val body = r.body.readUtf8()
        if (body.isNotEmpty() && runCatching { Json.parseToJsonElement(body) }.isFailure) return json(400, error("body is not JSON"))
        keep(token, body)
        return json(200, """{"ok":true}""")
    }

    /** Photon search: names containing q (any case), exact then prefix matches first, at most limit; osm_tag key:value filters. */
    private fun search(q: String?, limit: Int?, osmTags: List<String>): MockResponse {
        if (q.isNullOrBlank()) return json(400, """{"message":"missing search term 'q'"}""")
        val needle = q.trim().lowercase()
        val hits = settlements.filter { needle in nameOf(it) && (osmTags.isEmpty() || osmTagOf(it) in osmTags) }
            .sortedBy { nameOf(it).let { n -> if (n == needle) 0 else if (n.startsWith(needle)) 1 else 2 } }
        return json(200, collection(if (limit != null && limit > 0) hits.take(limit) else hits))
    }

    /** Photon reverse: the single nearest settlement by great-circle distance. */
    private fun reverse(lat: Double?, lon: Double?): MockResponse {
        if (lat == null || lon == null) return json(400, """{"message":"lat and lon are required"}""")
        val nearest = settlements.minBy { f -> coordsOf(f).let { (fLon, fLat) -> haversineM(lat, lon, fLat, fLon) } }
        return json(200, collection(listOf(nearest)))
    }

    private fun ipLookup(ip: String): MockResponse {
        val entry = (ipTable[ip] ?: ipTable.getValue("default")).jsonObject
        return json(200, JsonObject(mapOf<String, JsonElement>("ip" to JsonPrimitive(ip)) + entry).toString())
    }

    private fun socketListener(token: String) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(lock) {
            sockets[webSocket] = token
            webSocket.send(stamp(snapshot))
            Unit
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            sockets.remove(webSocket)
            webSocket.close(1000, null)
        }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { sockets.remove(webSocket) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { sockets.remove(webSocket) }
    }

    private fun nameOf(f: JsonObject) = f.getValue("properties").jsonObject["name"]?.jsonPrimitive?.content.orEmpty().lowercase()
    private fun osmTagOf(f: JsonObject) = f.getValue("properties").jsonObject.let { "${it["osm_key"]?.jsonPrimitive?.content}:${it["osm_value"]?.jsonPrimitive?.content}" }
    private fun coordsOf(f: JsonObject) = f.getValue("geometry").jsonObject.getValue("coordinates").jsonArray.map { it.jsonPrimitive.double }
    private fun collection(features: List<JsonObject>) =
        JsonObject(mapOf("type" to JsonPrimitive("FeatureCollection"), "features" to JsonArray(features))).toString()
    private fun error(message: String) = buildJsonObject { put("error", message) }.toString()
    private fun json(code: Int, body: String) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body)

    companion object {
        private val MARKER = Regex("""\{\{now([+-]\d+)m\}\}""")

        /** Replaces each `{{now±Nm}}` with the ISO-8601 instant N minutes from [now]. */
        fun stamp(json: String, now: Instant = Instant.now()): String {
            val base = now.truncatedTo(ChronoUnit.SECONDS)
            return MARKER.replace(json) { base.plus(it.groupValues[1].toLong(), ChronoUnit.MINUTES).toString() }
        }

        /** Great-circle distance in metres. */
        fun haversineM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val dLat = Math.toRadians(lat2 - lat1)
            val dLon = Math.toRadians(lon2 - lon1)
            val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
            return 2 * 6_371_000.0 * asin(sqrt(a))
        }
    }
}
