// Stand-in for the MapLibre annotation plugin's option builders (org.maplibre.android.plugins.annotation),
// written for this project; every value set is readable back.
package org.maplibre.android.plugins.annotation

import org.maplibre.android.geometry.LatLng

/**
 * Holds only ten of the plugin's symbol properties; the plugin's SymbolOptions also has setters
 * such as withIconRotate and withTextHaloColor, which this stub lacks.
 */
class SymbolOptions {
    var latLng: LatLng? = null; private set
    var iconImage: String? = null; private set
    var iconOpacity: Float? = null; private set
    var iconSize: Float? = null; private set
    var iconAnchor: String? = null; private set
    var textField: String? = null; private set
    var textFont: List<String>? = null; private set
    var textColor: String? = null; private set
    var textSize: Float? = null; private set
    var textOpacity: Float? = null; private set

    fun withLatLng(latLng: LatLng) = apply { this.latLng = latLng }
    fun withIconImage(iconImage: String) = apply { this.iconImage = iconImage }
    fun withIconOpacity(iconOpacity: Float) = apply { this.iconOpacity = iconOpacity }
    fun withIconSize(iconSize: Float) = apply { this.iconSize = iconSize }
    fun withIconAnchor(iconAnchor: String) = apply { this.iconAnchor = iconAnchor }
    fun withTextField(textField: String) = apply { this.textField = textField }
    /**
     * Stored as a List copy, while the plugin's SymbolOptions returns a String array from
     * getTextFont.
     */
    fun withTextFont(textFont: Array<String>) = apply { this.textFont = textFont.toList() }
    fun withTextColor(textColor: String) = apply { this.textColor = textColor }
    fun withTextSize(textSize: Float) = apply { this.textSize = textSize }
    fun withTextOpacity(textOpacity: Float) = apply { this.textOpacity = textOpacity }
}

class FillOptions {
    /** Outer ring first, then any holes. */
    var latLngs: List<List<LatLng>> = emptyList(); private set
    var fillColor: String? = null; private set
    var fillOpacity: Float? = null; private set

    fun withLatLngs(latLngs: List<List<LatLng>>) = apply { this.latLngs = latLngs.map { it.toList() } }
    fun withFillColor(fillColor: String) = apply { this.fillColor = fillColor }
    fun withFillOpacity(fillOpacity: Float) = apply { this.fillOpacity = fillOpacity }
}

class LineOptions {
    var latLngs: List<LatLng> = emptyList(); private set
    var lineColor: String? = null; private set
    var lineWidth: Float? = null; private set
    var lineOpacity: Float? = null; private set

    fun withLatLngs(latLngs: List<LatLng>) = apply { this.latLngs = latLngs.toList() }
    fun withLineColor(lineColor: String) = apply { this.lineColor = lineColor }
    fun withLineWidth(lineWidth: Float) = apply { this.lineWidth = lineWidth }
    fun withLineOpacity(lineOpacity: Float) = apply { this.lineOpacity = lineOpacity }
}
