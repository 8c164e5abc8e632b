package com.example.uavd.map

import java.time.Duration
import java.time.Instant

/** Серый цвет устаревшей зоны. */
const val AGE_GREY = "#9E9E9E"

/** Число ступеней затухания до серого. */
const val AGE_STEPS = 2

const val AGE_GREY_AT = 0.75

private const val AGE_ALPHA_FLOOR = 0.4

/** Жизнь зоны 1..0 между updatedAt и expiresAt; fail-safe → 1 (свежая). */
fun zoneLife(updatedAt: String, expiresAt: String, now: Instant): Double {
    if (updatedAt.isEmpty()) return 1.0 // нет момента возраста → считаем свежей
    return try {
        val start = Instant.parse(updatedAt)
        val end = Instant.parse(expiresAt)
        val total = Duration.between(start, end).toMillis().toDouble()
        // Life is remaining over total span: 60 min span with 15 min left gives 0.25.
        if (total <= 0) 1.0 else (Duration.between(now, end).toMillis() / total).coerceIn(0.0, 1.0)
    } catch (e: Exception) {
        1.0 // неверный формат → свежая, не гасим зону
    }
}

/** Ступень 0 = исходный цвет, 1 = серый. */
fun ageStep(life: Double): Int {
    // Life at or below 0.25 turns grey.
    if (life > 0.25) return 0
    return 1
}

/** Цвет под жизнь: ступень 0 = цвет события, ступень ≥1 = сплошной серый. */
fun agedColorHex(baseHex: String, step: Int): String = if (step >= 1) AGE_GREY else baseHex

/** Непрозрачность: линейно от AGE_ALPHA_FLOOR при нулевой жизни до 1.0 при полной. */
fun ageAlpha(life: Double): Float {
    // Life 0 gives 0.4 and life 1 gives 1.0, since 0.6 is 1 minus the floor.
    return (life * 0.6 + AGE_ALPHA_FLOOR).toFloat()
}
