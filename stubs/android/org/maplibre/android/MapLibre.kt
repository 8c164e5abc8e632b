// Stand-in for MapLibre Native for Android (org.maplibre.android), written for this project:
// the real renderer needs native code that cannot load here. Only what the app calls.
package org.maplibre.android

import android.content.Context

/** Process-wide entry point; the app only calls [getInstance] before creating a MapView. */
class MapLibre private constructor(val context: Context) {
    companion object {
        private var instance: MapLibre? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): MapLibre =
            instance ?: MapLibre(context.applicationContext ?: context).also { instance = it }
    }
}
