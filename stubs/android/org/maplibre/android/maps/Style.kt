// Stand-in for MapLibre's Style (org.maplibre.android.maps), written for this project:
// keeps the style JSON and the images added to it; nothing is rendered.
package org.maplibre.android.maps

import android.graphics.Bitmap

class Style internal constructor(val json: String) {
    fun interface OnStyleLoaded { fun onStyleLoaded(style: Style) }

    class Builder {
        internal var json: String = ""
            private set

        fun fromJson(styleJson: String) = apply { json = styleJson }
    }

    private val imageMap = linkedMapOf<String, Bitmap>()

    /** The images added so far, by name (read-back for runs). */
    val images: Map<String, Bitmap> get() = imageMap.toMap()

    fun addImage(name: String, image: Bitmap) { imageMap[name] = image }
}
