package com.example.uavd.map

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import com.example.uavd.geo.LatLng
import com.example.uavd.geo.bearingDegrees

private const val MIN_DRAG_PX = 24f // меньше — считаем тапом, не драгом

/**
 * Жест drag-стрелки на карте. [screenToLatLng] — проекция экранной точки в координаты,
 * [onArrow] получает начало, конец и курс стрелки.
 */
fun Modifier.arrowDrag(
    state: ArrowState,
    screenToLatLng: (Offset) -> LatLng?,
    onArrow: (from: LatLng, to: LatLng, headingDeg: Double) -> Unit,
): Modifier = composed {
    // The gesture coroutine outlives recompositions; these holders let it read the newest
    // callbacks without being restarted.
    val latestProjector = rememberUpdatedState(screenToLatLng)
    val latestOnArrow = rememberUpdatedState(onArrow)
    // The holders stay the same across recompositions, so in practice the gesture is rebuilt, and
    // the pointer input restarted, only when state changes.
    val gesture: suspend PointerInputScope.() -> Unit = remember(state, latestProjector, latestOnArrow) {{ arrowDragGesture(state, latestProjector, latestOnArrow) }}
    this.pointerInput(state, gesture)
}

/**
 * The drag itself: [state] follows the finger; on release a drag of at least [MIN_DRAG_PX] is
 * projected and handed to [onArrow], a shorter one counts as a tap. The arrow is cleared either way.
 */
private suspend fun PointerInputScope.arrowDragGesture(
    state: ArrowState,
    projector: State<(Offset) -> LatLng?>,
    onArrow: State<(from: LatLng, to: LatLng, headingDeg: Double) -> Unit>,
) {
    fun clear() { state.start = null; state.end = null }
    detectDragGestures(
        onDragStart = { at -> state.start = at; state.end = at },
        onDrag = { change, _ -> change.consume(); state.end = change.position },
        onDragEnd = {
            val start = state.start
            val end = state.end
            clear()
            if (start != null && end != null && (end - start).getDistance() >= MIN_DRAG_PX) {
                val from = projector.value(start)
                val to = projector.value(end)
                if (from != null && to != null) onArrow.value(from, to, bearingDegrees(from, to))
            }
        },
        onDragCancel = { clear() },
    )
}
