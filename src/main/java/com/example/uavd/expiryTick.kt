package com.example.uavd

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

// Ticks every 15 seconds so that expired alerts get filtered out.
fun expiryTick(): Flow<Unit> = flow {
    // Never completes on its own and stops only when collection is cancelled.
    while (true) {
        // Emits before the first delay, so filtering happens at once on collect.
        emit(Unit)
        delay(15_000L)
    }
}
