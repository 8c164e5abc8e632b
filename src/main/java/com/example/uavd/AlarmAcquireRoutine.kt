/*
 * Acquires a fix, then checks the model's pin: if it holds one, it opens the alarm and requests
 * self-focus; otherwise it asks for a position tagged "alarm".
 */
package com.example.uavd

import androidx.compose.runtime.MutableState

import com.example.uavd.location.Fix
import com.example.uavd.location.LocationProvider

suspend fun alarmAcquireRoutine(
    vm: MainViewModel,
    provider: LocationProvider,
    fix: MutableState<Fix?>,
    alarmOpen: MutableState<Boolean>,
    focusSelf: MutableState<Boolean>,
    positionPromptFor: MutableState<String?>,
) {
    acquireFix(vm, provider, fix)
    if (vm.pin.value != null) {
        alarmOpen.value = true
        requestFocusSelf(vm, focusSelf)
    } else {
        positionPromptFor.value = "alarm"
    }
}
