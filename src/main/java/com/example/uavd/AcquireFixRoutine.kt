/*
 * Suspends until acquireFix finishes with the given model, provider and fix state, and adds
 * nothing to it.
 */
package com.example.uavd

import androidx.compose.runtime.MutableState

import com.example.uavd.location.Fix
import com.example.uavd.location.LocationProvider

suspend fun acquireFixRoutine(model: MainViewModel, provider: LocationProvider, state: MutableState<Fix?>) {
    acquireFix(model, provider, state)
}
