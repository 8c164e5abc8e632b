package com.example.uavd.data

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Streams snapshots from a WebSocket.
 *
 * Maintains a long-lived connection with exponential-backoff reconnection. On open, the
 * retry counter resets and [connected] flips to `true`; on close/failure it flips to `false`
 * and a reconnect is scheduled. The connect (and every reconnect) sends
 * `Authorization: Bearer <token>` when a token is available; a `401` reported on failure
 * fires [onUnauthorized]. Only `type:"snapshot"` frames are decoded and handed to [onSnapshot].
 */
class WsClient(
    private val url: String,
    private val client: OkHttpClient = OkHttpClient(),
    private val tokenProvider: () -> String? = { null },
    private val onUnauthorized: () -> Unit = {},
    private val onSnapshot: (SnapshotDto) -> Unit,
) {
    // Written by connect() and close() but read on OkHttp's listener thread and on the reconnect
    // thread, so it must be volatile.
    @Volatile private var closed = false
    private var ws: WebSocket? = null

    private val _connected = MutableStateFlow(false)
    /** True while the socket is OPEN. */
    val connected: StateFlow<Boolean> = _connected

    // The backoff exponent. It rises once per scheduled reconnect and drops to 0 only when a
    // socket opens.
    private val attempt = AtomicInteger(0)
    // A daemon thread, so a pending reconnect never keeps the process alive. close() shuts it down;
    // connect() then makes a new one.
    @Volatile private var scheduler: ScheduledExecutorService = newScheduler()

    private fun newScheduler(): ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "ws-reconnect").apply { isDaemon = true } }

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = handleOpen()

        override fun onMessage(webSocket: WebSocket, text: String) {
            // Undecodable frames are dropped; only snapshot frames are pushed downstream.
            runCatching { AppJson.decodeFromString(SnapshotDto.serializer(), text) }
                .getOrNull()
                ?.takeIf { it.type == "snapshot" }
                ?.let(onSnapshot)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // Marks the client disconnected and raises a 401 before the retry is queued. The retry
            // still happens, and open() asks tokenProvider again.
            handleFailure(response?.code)
            scheduleReconnect()
        }

        // Answer a close from the server, so onClosed follows and the reconnect is scheduled.
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            handleClose()
            scheduleReconnect()
        }
    }

    /** Socket opened: reset the backoff exponent and mark connected. */
    internal fun handleOpen() {
        attempt.set(0)
        _connected.value = true
    }

    /** Socket closed: mark disconnected (the caller then schedules a reconnect). */
    internal fun handleClose() {
        _connected.value = false
    }

    /** Socket failed: mark disconnected and surface a 401 to [onUnauthorized]. */
    internal fun handleFailure(httpCode: Int?) {
        handleClose()
        if (httpCode == 401) onUnauthorized()
    }

    @Synchronized
    fun connect() {
        closed = false
        if (scheduler.isShutdown) scheduler = newScheduler()
        open()
    }

    // Synchronized with close(), so a socket opened here is never left behind by a close() that ran
    // after the closed check.
    @Synchronized
    private fun open() {
        if (closed) return
        val request = Request.Builder()
            .url(url)
            .apply {
                // The token is read on every open, so each reconnect carries the current token.
                // With a null token, no header is sent.
                tokenProvider()?.let { header("Authorization", "Bearer $it") }
            }
            .build()
        ws = client.newWebSocket(request, listener)
    }

    /** Schedule the next reconnect with exponential backoff. Never throws. */
    private fun scheduleReconnect() {
        if (closed) return
        // The first reconnect uses n = 0, which gives 1 s. Later ones wait 2 s, 4 s, 8 s, 16 s,
        // then stay at 30 s.
        val n = attempt.getAndIncrement()
        val delayMs = reconnectDelayMs(n)
        try {
            scheduler.schedule({ open() }, delayMs, TimeUnit.MILLISECONDS)
        } catch (_: Throwable) {
            // Scheduler shut down (close() called mid-schedule) — no-op.
        }
    }

    @Synchronized
    fun close() {
        // This is set first, so the onClosed from ws.close() and any reconnect task still queued
        // both return without reopening.
        closed = true
        _connected.value = false
        scheduler.shutdownNow()
        // 1000 is the WebSocket normal-closure code.
        ws?.close(1000, null)
        ws = null
    }
}

/**
 * Reconnect delay for the [attempt]-th consecutive reconnect attempt (0-based): exponential
 * backoff `baseMs * 2^attempt`, capped at [maxMs].
 */
internal fun reconnectDelayMs(
    attempt: Int,
    baseMs: Long = 1_000L,
    maxMs: Long = 30_000L,
): Long {
    if (attempt <= 0) return baseMs.coerceAtMost(maxMs)
    // baseMs * 2^attempt, saturating so overflow clamps to maxMs instead of wrapping.
    val shifted = baseMs shl attempt.coerceAtMost(40)
    return if (shifted <= 0L || shifted > maxMs) maxMs else shifted
}
