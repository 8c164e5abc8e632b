/*
 * Renders the report form inside the bottom sheet's column, showing the UAV type and seconds-ago
 * values from the settings state and sending edits to the view model. Starting a track closes the
 * sheet, then either turns on draw mode for an existing pin, asks the user to pick a position, or
 * calls startDrawing. All screen state comes in through the constructor's State holders, so writes
 * here change what the enclosing screen shows.
 */
package com.example.uavd

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.uavd.data.ReportSettings
import com.example.uavd.location.Fix
import com.example.uavd.location.LocationProvider
import com.example.uavd.location.PositionMode
import com.example.uavd.location.PositionPin
import com.example.uavd.ui.ReportForm
import com.example.uavd.ui.UavType

/**
 * Содержимое нижнего листа с формой [ReportForm] в [AppScreen].
 */
internal class AppScreenContent(
    private val vm: MainViewModel,
    private val reportOpen: MutableState<Boolean>,
    private val positionMode: State<PositionMode>,
    private val context: Context,
    private val modePermission: String,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val loc: LocationProvider, private val drawMode: MutableState<Boolean>,
    private val positionPromptFor: MutableState<String>,
    private val pin: State<PositionPin?>, private val settings: State<ReportSettings>,
    private val fix: MutableState<Fix?>,
) {
    @Composable
    operator fun ColumnScope.invoke(): Unit {
        // Both values are read from settings on each recomposition, so the form reflects whatever
        // the view model last stored.
        val uavType = settings.value.uavType
        val onType = remember(vm) { { t: UavType -> vm.setUavType(t) } }
        val secondsAgo = settings.value.secondsAgo
        // Each change to seconds-ago goes straight to the view model, while onSubmit persists the
        // value only when the form reports that editing has finished.
        val onSecondsAgo = remember(vm) { { s: Long -> vm.setSecondsAgo(s) } }
        val onSubmit = remember(vm) { { vm.persistSecondsAgo() } }
        val onStart = remember(
            reportOpen, positionMode, context, modePermission, scope, vm, loc,
            drawMode, positionPromptFor, pin,
        ) {
            {
                // The sheet is closed before either branch runs, so it is hidden whether drawing
                // starts or a position prompt appears.
                reportOpen.value = false
                // Direct drawing happens only when the mode is not CITY and the permission is
                // granted; otherwise the pin decides between drawing and the "track" prompt.
                if (positionMode.value == PositionMode.CITY ||
                    !hasPermission(context, modePermission)
                ) {
                    // Режим города или нет разрешения: берём выбранную точку либо просим её указать.
                    if (pin.value != null) drawMode.value = true
                    else positionPromptFor.value = "track"
                } else {
                    // Разрешение есть — сразу начинаем рисование трека.
                    startDrawing(
                        scope, modePermission, vm, positionMode, context, loc,
                        fix, drawMode, positionPromptFor,
                    )
                }
            }
        }
        // Closing the form only flips reportOpen and leaves the type and seconds-ago settings as
        // they are.
        val onDismiss = remember(reportOpen) { { reportOpen.value = false } }
        ReportForm(
            uavType = uavType,
            onUavType = onType,
            secondsAgo = secondsAgo,
            onSecondsAgo = onSecondsAgo,
            onSecondsAgoFinished = onSubmit,
            onStartDrawing = onStart,
            onClose = onDismiss,
            modifier = Modifier
                .padding(horizontal = 16.dp)
                // Отступ от панели навигации, чтобы кнопки не уходили под неё.
                .navigationBarsPadding()
                .padding(bottom = 20.dp),
        )
    }
}
