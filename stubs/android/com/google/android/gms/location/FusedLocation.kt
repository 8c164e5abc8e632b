// Stand-in for Google Play services fused location (com.google.android.gms.location), written for
// this project: answers from Android's LocationManager, whose last fix a Robolectric run can set.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

class FusedLocationProviderClient internal constructor(private val context: Context) {
    /** The last known fix of the first provider that has one (GPS, network, fused, passive), or
     *  null when none has; fails with the SecurityException when location permission is missing. */
    val lastLocation: Task<Location?>
        get() {
            val lm = context.getSystemService(LocationManager::class.java)
                ?: return Tasks.forResult(null)
            return try {
                Tasks.forResult(PROVIDERS.firstNotNullOfOrNull { p ->
                    try { lm.getLastKnownLocation(p) } catch (_: IllegalArgumentException) { null }
                })
            } catch (e: SecurityException) {
                Tasks.forException(e)
            }
        }

    private companion object {
        val PROVIDERS = listOf(
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
            LocationManager.FUSED_PROVIDER, LocationManager.PASSIVE_PROVIDER,
        )
    }
}
