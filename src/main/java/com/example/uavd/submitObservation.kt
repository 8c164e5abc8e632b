package com.example.uavd

import com.example.uavd.data.ObservationDto

/**
 * Hands the observation to send and returns its Boolean outcome.
 */
suspend fun MainViewModel.submitObservation(
    dto: ObservationDto,
): Boolean = send(dto)
