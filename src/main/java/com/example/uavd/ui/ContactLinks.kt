package com.example.uavd.ui

/** Telegram-бот обратной связи. */
private const val BOT_URL = "https://t.me/example_feedback_bot"

/** Telegram-канал проекта. */
const val CHANNEL_URL = "https://t.me/example_channel"

/**
 * Deep-link бота с кодом платформы и версией приложения в payload start:
 * `and_<версия>_<entry>`. Точки в [versionName] заменяются дефисом,
 * символы вне [A-Za-z0-9_-] отбрасываются. [entry] идёт вторым сегментом.
 */
fun botLink(versionName: String, entry: String): String {
    // Dots become hyphens before filtering, so "1.2.3 beta" yields "and_1-2-3beta" and keeps its
    // separators.
    val plat = "and_" + versionName.replace('.', '-').filter(::isPayloadChar)
    return "$BOT_URL?start=${plat}_$entry"
}

/**
 * Matches the character set Telegram accepts in a start payload.
 */
private fun isPayloadChar(c: Char): Boolean =
    c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9' || c == '-' || c == '_'
