package com.example.uavd.data

/** Per-layer toggles for the map. Defaults all-on. */
data class LayerVisibility(
    val waves: Boolean = true,
    val tracks: Boolean = true,
    val oblastAlerts: Boolean = true,
    val waveTicks: Boolean = true,
)
