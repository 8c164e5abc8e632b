package com.example.uavd.location

/** Where a position pin came from. */
enum class PinSource {
    /**
     * Only GPS maps to "gps". Every other constant, including any added later, is sent as
     * "manual".
     */
    GPS,
    MANUAL,
    ;

    /** Wire string ("gps" | "manual"). */
    val wire: String
        get() = if (this == GPS) "gps" else "manual"
}
