package com.example.uavd.ui

/** Ссылка для диалога «Что нового». */
const val WHATS_NEW_LINK = "https://t.me/example_channel"

/**
 * Диалог «Что нового» — только после онбординга и только если
 * просмотренная версия отличается от текущей.
 */
fun whatsNewEligible(seen: Int?, current: Int, onboarded: Boolean): Boolean =
    onboarded && seen != current
