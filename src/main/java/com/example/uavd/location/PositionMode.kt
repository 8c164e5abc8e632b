package com.example.uavd.location

/**
 * How the phone derives its own position, in degrading order of precision.
 */
enum class PositionMode {
    /** Fine GPS position. */
    GPS_FINE,

    /** Coarse GPS position. */
    GPS_COARSE,

    /** Position taken from a chosen city. */
    CITY,
}
