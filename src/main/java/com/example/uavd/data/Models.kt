package com.example.uavd.data

import java.time.Instant
import kotlinx.serialization.json.Json

// ignoreUnknownKeys tolerates fields the wire-format has that we don't model.
// explicitNulls=false omits null-valued fields when encoding; encodeDefaults=false
// leaves properties that still hold their default values out of the output.
val AppJson: Json = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = false }

/** True iff the alert's expiresAt is after now (unparseable / invalid timestamps are treated as inactive). */
fun isAlertActive(a: AlertDto, now: Instant): Boolean = try {
    // isAfter is strict, so an expiry exactly equal to now already counts as inactive.
    Instant.parse(a.expiresAt).isAfter(now)
} catch (_: Exception) {
    false
}

/**
 * Same rule as isAlertActive: strictly after now, and unparseable timestamps count as inactive.
 */
fun isWaveActive(w: WaveDto, now: Instant): Boolean = try {
    Instant.parse(w.expiresAt).isAfter(now)
} catch (_: Exception) {
    false
}

fun isCrowdAlarmActive(a: CrowdAlarmDto, now: Instant): Boolean = try {
    Instant.parse(a.expiresAt).isAfter(now)
} catch (_: Exception) {
    false
}
