package com.example.uavd.map

/** Уровни плотности делений шкалы волны (sealed → exhaustive when). */
internal sealed class WaveTickTier {
    /** Точечные метки на реальном времени. */
    data class Sparse(val marksMin: List<Double>) : WaveTickTier()

    /** Равномерная сетка, подпись каждые labelEveryMin. */
    data class Step(val stepMin: Double, val labelEveryMin: Double) : WaveTickTier()
}
