package com.example.uavd

import com.example.uavd.data.ObservationDto

/**
 * Passes the observation to the model's send and returns its Boolean result.
 */
suspend fun MainViewModel.sendObservation(
    dto: ObservationDto,
): Boolean = send(dto)
