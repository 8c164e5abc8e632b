package com.example.uavd.location

import android.annotation.SuppressLint
import android.content.Context
import com.example.uavd.geo.LatLng
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Best-effort last known phone location via [FusedLocationProviderClient]. Returns null if
 * location is unavailable or the location request fails.
 *
 * The caller is responsible for ensuring the coarse/fine location permission is already
 * granted before invoking.
 */
class LocationProvider(context: Context) {
    /**
     * This is created once and reused for every currentFix call.
     */
    private val fused: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(context)

    /** One-shot last known fix plus its horizontal accuracy, or null.
     *  @SuppressLint: the location permission is checked by the caller. */
    @SuppressLint("MissingPermission")
    suspend fun currentFix(): Fix? = suspendCancellableCoroutine { cont ->
        fused.lastLocation
            .addOnSuccessListener { location ->
                cont.resume(
                    location?.let {
                        // Android reports an accuracy of 0 when there is no estimate, so
                        // hasAccuracy() keeps that from reading as 0 m.
                        Fix(
                            pos = LatLng(it.latitude, it.longitude),
                            accuracyM = if (it.hasAccuracy()) it.accuracy else null,
                        )
                    },
                )
            }
            .addOnFailureListener { cont.resume(null) }
    }

    /** Position-only convenience over [currentFix]. */
    @SuppressLint("MissingPermission")
    suspend fun current(): LatLng? = currentFix()?.pos
}
