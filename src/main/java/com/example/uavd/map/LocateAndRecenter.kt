package com.example.uavd.map

import com.example.uavd.geo.LatLng
import org.maplibre.android.camera.CameraUpdateFactory

/**
 * Центрируем карту на свежей позиции либо последней известной ([recenterTarget]); если их нет —
 * fallback на приблизительную геолокацию по IP ([onLocateIp]). null → камера не двигается.
 */
internal suspend fun locateAndRecenter(
    onLocate: suspend () -> LatLng?,
    myPos: LatLng?,
    refs: MapRefs,
    onLocateIp: suspend () -> LatLng?,
) {
    // onLocate always runs first, even when myPos is known, and a fresh fix wins over it.
    val target = recenterTarget(onLocate(), myPos)
    if (target != null) {
        // Zoom 13 for a real position; the IP fallback uses a coarser 10 because it is
        // approximate.
        refs.map?.animateCamera(
            CameraUpdateFactory.newLatLngZoom(org.maplibre.android.geometry.LatLng(target.lat, target.lng), 13.0)
        )
    } else {
        // Позиции нет → приблизительное местоположение по IP.
        onLocateIp()?.let {
            // Reached only when both the fresh fix and myPos are null.
            refs.map?.animateCamera(
                CameraUpdateFactory.newLatLngZoom(org.maplibre.android.geometry.LatLng(it.lat, it.lng), 10.0)
            )
        }
    }
}
