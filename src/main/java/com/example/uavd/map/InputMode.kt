package com.example.uavd.map

/**
 * Режим drag-стрелки: что считать точкой А. B (конец стрелки) задаётся drag в обоих.
 *
 * • FROM_LOCATION — А = текущая локация: стрелка исходит из твоего местоположения → B.
 *   Точка, где начался drag, игнорируется.
 * • FREE — А = точка начала drag, если она в радиусе FREE_RADIUS_M от своей позиции.
 */
enum class InputMode {
    FROM_LOCATION,
    /**
     * Also needs a known own position; without one no bearing input is produced.
     */
    FREE,
}
