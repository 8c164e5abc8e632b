/*
 * Handles the answer to the alarm's permission request. A grant first acquires a fix, then the
 * alarm sheet opens only if the view model already holds a pin; otherwise the pin hint shows as a
 * snackbar.
 */
package com.example.uavd

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.example.uavd.location.Fix
import com.example.uavd.location.LocationProvider

private suspend fun AlarmPermissionResult(
    granted: Boolean,
    vm: MainViewModel,
    snackbarHostState: SnackbarHostState,
    pinHintMessage: String,
    loc: LocationProvider,
    fix: MutableState<Fix?>,
    alarmOpen: MutableState<Boolean>,
    focusSelf: MutableState<Boolean>,
) {
    if (granted) {
        acquireFix(vm, loc, fix)
    }
    // This runs even when permission was denied, so a pin that is already known still opens the
    // sheet.
    if (vm.pin.value != null) {
        alarmOpen.value = true
        requestFocusSelf(vm, focusSelf)
    } else {
        snackbarHostState.showSnackbar(pinHintMessage)
    }
}
