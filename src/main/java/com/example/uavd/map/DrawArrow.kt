package com.example.uavd.map

import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import com.example.uavd.geo.LatLng

private const val MIN_DRAG_PX = 24f // меньше — считаем тапом, не драгом

/**
 * Жест drag-стрелки на карте. [screenToLatLng] — проекция экранной точки в координаты,
 * [onArrow] получает начало, конец и курс стрелки.
 */
fun Modifier.arrowDrag(
    state: ArrowState,
    screenToLatLng: (Offset) -> LatLng?,
    onArrow: (center: LatLng, tip: LatLng, headingDeg: Double) -> Unit,
): Modifier = composed {
    // The gesture coroutine outlives recompositions; these holders let it read the newest
    // callbacks without being restarted.
    val latestProjector = rememberUpdatedState(screenToLatLng)
    val latestOnArrow = rememberUpdatedState(onArrow)
    // The holders stay the same across recompositions, so in practice the gesture is rebuilt only
    // when state changes.
    val gesture: suspend PointerInputScope.() -> Unit = remember(state, latestProjector, latestOnArrow) {{ arrowDragGesture(state, latestProjector, latestOnArrow) }}
    this.pointerInput(Unit, gesture)
}
