package com.example.uavd.map

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.uavd.R
import org.maplibre.android.geometry.LatLng
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * A semi-transparent mobilization notice card shown over the map. Tapping the
 * title column calls [onTap]; the dismiss label calls [onDismiss].
 */
@Composable
private fun MobilizationCard(
    notice: MobilizationNotice,
    onTap: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // parseColor throws IllegalArgumentException if the hex string cannot be parsed.
    val color = androidx.compose.ui.graphics.Color(
        android.graphics.Color.parseColor(alertColorHex(notice.kind)),
    )
    val danger = notice.kind == "uav_danger" ||
        notice.kind == "air_danger" ||
        notice.kind == "missile_danger"
    val title = stringResource(
        when {
            // This branch is checked before "usv", so a missile kind or type always gets a missile
            // title, even when uavType is "usv".
            notice.uavType == "missile" || notice.kind.startsWith("missile_") ->
                if (danger) R.string.mobilize_missile_danger_title
                else R.string.mobilize_missile_alert_title
            notice.uavType == "usv" ->
                if (danger) R.string.mobilize_usv_danger_title
                else R.string.mobilize_usv_alert_title
            else ->
                if (danger) R.string.mobilize_danger_title
                else R.string.mobilize_alert_title
        },
    )

    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        color = androidx.compose.ui.graphics.Color(0xF2FFFFFF),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clickable(onClick = onTap),
            ) {
                Text(text = title, color = color)
                Text(
                    text = stringResource(R.string.mobilize_push_body),
                    color = androidx.compose.ui.graphics.Color(0xFF333333),
                )
            }
            Text(
                text = stringResource(R.string.mobilize_dismiss),
                modifier = Modifier.clickable(onClick = onDismiss),
                color = color,
            )
        }
    }
}

/** Approximates an ellipse (semi-axes in metres, major axis rotated [orientationDeg]
 *  from north) as a closed polygon of 37 points on the earth. */
internal fun ellipse(
    lat: Double,
    lon: Double,
    semiMajorM: Double,
    semiMinorM: Double,
    orientationDeg: Double,
): List<LatLng> {
    val segments = 36
    val out = ArrayList<LatLng>(segments + 1)
    // The range is inclusive, so 37 points are produced. The last point (angle 2π) lands on the
    // first one and closes the ring.
    for (i in 0..segments) {
        val angle = 2 * PI * i / segments
        // Point in the ellipse's own frame (along, across the major axis), in metres.
        val along = semiMajorM * cos(angle)
        val across = semiMinorM * sin(angle)
        val dist = hypot(along, across)
        // This only happens when both semi-axes are zero at this angle. Emitting the centre avoids
        // taking a bearing from atan2(0, 0).
        if (dist <= 0.0) {
            out.add(LatLng(lat, lon))
            continue
        }
        // Angle of this point from the major axis, folded into the ellipse rotation,
        // then projected forward along a great circle.
        val pointBearing = Math.toDegrees(atan2(across, along))
        val point = destination(lat, lon, orientationDeg + pointBearing, dist)
        out.add(LatLng(point.lat, point.lng))
    }
    return out
}

/** The point [distM] metres from (lat, lon) along [azimuthDeg] (0 = north). */
internal fun destination(lat: Double, lon: Double, azimuthDeg: Double, distM: Double): com.example.uavd.geo.LatLng {
    // The earth is treated as a sphere of mean radius, not an ellipsoid.
    val earthR = 6_371_000.0
    val brng = Math.toRadians(azimuthDeg)
    val phi1 = Math.toRadians(lat)
    val lam1 = Math.toRadians(lon)
    // Delta is the angular distance in radians. For example, 1000 m gives about 1.57e-4.
    val delta = distM / earthR
    val phi2 = asin(sin(phi1) * cos(delta) + cos(phi1) * sin(delta) * cos(brng))
    val lam2 = lam1 + atan2(sin(brng) * sin(delta) * cos(phi1), cos(delta) - sin(phi1) * sin(phi2))
    return com.example.uavd.geo.LatLng(Math.toDegrees(phi2), Math.toDegrees(lam2))
}
