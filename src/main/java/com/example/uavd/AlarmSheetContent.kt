/*
 * Builds the alarm sheet's content and wires a remembered reverse-geocoding lambda, a send action
 * and a dismiss action into AlarmSheet. Both actions close the sheet through the shared alarmOpen
 * state. Sending launches a coroutine in the given scope that reports the alarm with the pin's
 * source tag, or shows the pin hint when there is no own position.
 */
package com.example.uavd

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.uavd.data.Geocoder
import com.example.uavd.geo.LatLng
import com.example.uavd.location.PositionPin
import com.example.uavd.ui.AlarmSheet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun ColumnScope.AlarmSheetContentCompose(
    myPos: LatLng?,
    geocoder: Geocoder,
    alarmOpen: MutableState<Boolean>,
    scope: CoroutineScope,
    vm: MainViewModel,
    pinState: State<PositionPin?>,
    alarmSentMessage: String,
    pinHintMessage: String,
    snackbarHostState: SnackbarHostState,
) {
    val pin = pinState.value
    // Remembered per geocoder, so AlarmSheet receives the same lambda across recompositions until
    // the geocoder changes.
    val onGeocode: suspend (LatLng) -> String? = remember(geocoder) {
        val reverse: suspend (LatLng) -> String? = { position: LatLng -> geocoder.reverse(position) }
        reverse
    }
    // Sends the alarm at the own position, or asks for a position first.
    val onSend: () -> Unit = remember(myPos, alarmOpen, scope, vm, pinState, alarmSentMessage, pinHintMessage) {
        {
            // The sheet closes before the coroutine starts, so it is already hidden when either
            // snackbar appears.
            alarmOpen.value = false
            scope.launch {
                if (myPos != null) {
                    // Read from pinState when the coroutine runs, not from the captured pin, so a
                    // null pin or source reports no source.
                    val src = pinState.value?.source?.wire
                    vm.reportAlarm(myPos, posSource = src)
                    snackbarHostState.showSnackbar(alarmSentMessage)
                } else {
                    snackbarHostState.showSnackbar(pinHintMessage)
                }
            }
        }
    }
    // Dismissing only closes the sheet and sends nothing.
    val onDismiss = remember(alarmOpen) { { alarmOpen.value = false } }

    AlarmSheet(
        myPos,
        onGeocode,
        onSend,
        onDismiss,
        Modifier
            .padding(horizontal = 16.dp)
            .navigationBarsPadding()
            .padding(bottom = 20.dp),
        pin,
    )
}
