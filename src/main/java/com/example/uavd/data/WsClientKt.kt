@file:JvmName("WsClientKt")

package com.example.uavd.data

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
