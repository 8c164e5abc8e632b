package com.example.uavd.map

/**
 * Элемент кластеризации: координаты, экранная позиция (x, y), скорость и курс.
 * Кластеризация идёт по экранной позиции, курс взвешен по скорости.
 */
data class ClusterItem(
    val lat: Double,
    val lon: Double,
    val x: Float,
    val y: Float,
    val speedMps: Double,
    val headingDeg: Double,
)
