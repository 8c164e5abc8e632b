package com.example.uavd

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.example.uavd.location.Fix
import com.example.uavd.location.LocationProvider

/**
 * Handles the result of the location permission request for tracking.
 *
 * When permission was granted, a location fix is acquired first. If a pin is set,
 * draw mode is activated and the map is focused on the user's own location;
 * otherwise a hint snackbar asks the user to drop a pin.
 */
suspend fun trackPermissionResult(
    granted: Boolean,
    vm: MainViewModel,
    snackbarHostState: SnackbarHostState,
    pinHintMessage: String,
    loc: LocationProvider,
    fixState: MutableState<Fix?>,
    drawModeState: MutableState<Boolean>,
    focusSelfState: MutableState<Boolean>,
) {
    if (granted) {
        // Skipped on denial, leaving fixState untouched.
        acquireFix(vm, loc, fixState)
    }
    // This check runs even when permission was denied, so an existing pin still turns on draw
    // mode. With no pin, showSnackbar suspends this function until the hint is dismissed.
    if (vm.pin.value != null) {
        // A pin exists: activate draw mode, then focus the map on the own location.
        drawModeState.value = true
        requestFocusSelf(vm, focusSelfState)
    } else {
        // No pin yet: tell the user how to place one.
        snackbarHostState.showSnackbar(pinHintMessage)
    }
}
