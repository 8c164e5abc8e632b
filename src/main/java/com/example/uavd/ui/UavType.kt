package com.example.uavd.ui

/** Тип БПЛА для отчёта; [wire] — код для сервера. */
enum class UavType(val wire: String?) {
    /**
     * Wire strings are what the server receives; enum names can change independently.
     */
    QUAD("quad"),
    FIXED_WING("fixed-wing"),
    JET("jet"),
    UNKNOWN(null), // без кода
}
