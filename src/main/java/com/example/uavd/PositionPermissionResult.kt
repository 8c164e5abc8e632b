/*
 * Acquires a location fix into the shared fix state once a position permission result arrives.
 */
package com.example.uavd

import androidx.compose.runtime.MutableState
import com.example.uavd.location.Fix
import com.example.uavd.location.LocationProvider

private suspend fun PositionPermissionResult(
    vm: MainViewModel,
    loc: LocationProvider,
    fix: MutableState<Fix?>,
) {
    acquireFix(vm, loc, fix)
}
