/*
 * Shows a tap sheet with the details of one AlertDto. The composable first works out the badge
 * color from the alert kind, the icon from the threat type, and two minute ages against a single
 * current instant. It then lays out the header, a badge row with a share button, a short
 * label/value summary, and the raw alert text behind a toggle. The private helpers turn kind, type
 * and minute values into drawables and localized strings. The only local state is the raw-text
 * toggle, which is tied to the alert id.
 */
package com.example.uavd.ui

import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.uavd.R
import com.example.uavd.data.AlertDto
import com.example.uavd.map.alertColorHex
import com.example.uavd.map.uavIconName
import java.time.Instant
import kotlin.math.roundToInt

/**
 * Alert detail — the tap-sheet view of an [AlertDto]. Compact: header, tiny
 * summary, a share action, and the raw alert text behind a toggle.
 */
@Composable
fun AlertDetailSheet(
    alert: AlertDto,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Because the state is keyed on alert.id, showing a different alert recreates it, so its raw
    // text starts collapsed even if the previous one was open.
    var rawOpen by remember(alert.id) { mutableStateOf(false) }

    // alertColorHex gives a color string, which Android's parser turns into an ARGB int and
    // Compose then wraps as a Color for the badge background.
    val color = Color(android.graphics.Color.parseColor(alertColorHex(alert.kind)))
    val iconName = uavIconName(alert.uavType, defaultPlane = true)!!
    // Both ages are measured against this one instant, so they stay consistent with each other.
    // They are computed during composition and only change when the sheet recomposes.
    val now = Instant.now()
    val age = minutesSince(alert.startedAt, now)
    val fresh = minutesSince(alert.updatedAt, now)
    // The prolonged row appears only when the alert was updated at least a minute after it
    // started. For example, started 30 min ago and updated 5 min ago gives 30 − 5 = 25 ≥ 1, so it
    // shows 5. If both ages are equal, or either is null, the row is hidden.
    val prolonged = if (age != null && fresh != null && age - fresh >= 1) fresh else null

    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        SheetHeader(kindLabel(alert.kind), onClose)

        // Header row: colored kind badge + typeLabel + share.
        val context = LocalContext.current
        // This builds the shared message: the kind label, then " — " and the area if there is one,
        // then a newline and a link ending in the alert id.
        val shareText = buildString {
            append(kindLabel(alert.kind))
            if (alert.areaName.isNotEmpty()) append(" — ").append(alert.areaName)
            append('\n').append("https://share.example/a/").append(alert.id)
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 42dp circle filled with the kind color, with the type icon tinted white and
            // centered inside it.
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .background(color, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Image(
                    painter = painterResource(alertIconRes(iconName)),
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    colorFilter = ColorFilter.tint(Color.White),
                )
            }
            // With weight 1 this column takes all the leftover width, which pushes the share
            // button to the end. It still holds that space when typeLabel returns null and nothing
            // is drawn.
            Column(modifier = Modifier.weight(1f)) {
                typeLabel(alert.uavType)?.let {
                    Text(it, style = MaterialTheme.typography.titleMedium)
                }
            }
            // A plain-text ACTION_SEND intent is wrapped in a system chooser with no title, so the
            // user picks the target app.
            FilledIconButton(
                onClick = {
                    val send = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, shareText)
                    }
                    context.startActivity(Intent.createChooser(send, null))
                },
                modifier = Modifier.size(42.dp),
            ) {
                Icon(Icons.Outlined.Share, contentDescription = null)
            }
        }

        // Tiny summary.
        Column(modifier = Modifier.padding(top = 4.dp)) {
            // Each summary row is optional: the area only if it is non-empty, and the times only
            // if their minute values are known.
            if (alert.areaName.isNotEmpty()) {
                MetaRow(stringResource(R.string.alert_where), alert.areaName)
            }
            if (age != null) {
                MetaRow(stringResource(R.string.alert_started), agoLabel(age))
            }
            if (prolonged != null) {
                MetaRow(stringResource(R.string.alert_prolonged), agoLabel(prolonged))
            }
            // cardinalIndex chooses the localized compass word from the string array, and the
            // degrees are rounded for display, so 87.6 shows as 88°.
            alert.directionDeg?.let { deg ->
                val cardinal = stringArrayResource(R.array.alert_cardinals)[cardinalIndex(deg)]
                MetaRow(
                    stringResource(R.string.alert_direction),
                    "$cardinal · ${deg.roundToInt()}°",
                )
            }
        }

        // Raw alert text — collapsed by default.
        if (alert.rawText.isNotEmpty()) {
            // Zero content padding lines the toggle text up with the summary rows above. Its label
            // switches between show and hide to match rawOpen.
            TextButton(onClick = { rawOpen = !rawOpen }, contentPadding = PaddingValues(0.dp)) {
                Text(
                    stringResource(if (rawOpen) R.string.alert_hide_source else R.string.alert_show_source)
                )
            }
            if (rawOpen) {
                Text(
                    text = alert.rawText,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/** One smaller label/value line in the tiny summary. */
@Composable
private fun MetaRow(label: String, value: String) {
    Row(
        modifier = Modifier.padding(vertical = 3.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The fixed 110dp label width puts every value in the same column, and long labels wrap
        // inside that width.
        Text(
            text = label,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.width(110.dp),
        )
        Text(text = value, style = MaterialTheme.typography.bodyMedium)
    }
}

/** Drawable for an alert icon name; anything unknown gets the rocket. */
private fun alertIconRes(icon: String): Int = when (icon) {
    "drone" -> R.drawable.ic_uav_drone
    "jet" -> R.drawable.ic_uav_jet
    "plane" -> R.drawable.ic_uav_plane
    "balloon" -> R.drawable.ic_uav_balloon
    "usv" -> R.drawable.ic_uav_usv
    else -> R.drawable.ic_uav_rocket
}

/** The heading / header label for [kind]. */
@Composable
private fun kindLabel(kind: String): String = stringResource(
    when (kind) {
        "uav_transit" -> R.string.alert_kind_uav_transit
        "uav_danger" -> R.string.alert_kind_uav_danger
        "air_alert" -> R.string.alert_kind_air_alert
        "air_defence" -> R.string.alert_kind_air_defence
        "air_danger" -> R.string.alert_kind_air_danger
        "missile_alert" -> R.string.alert_kind_missile_alert
        "missile_danger" -> R.string.alert_kind_missile_danger
        else -> R.string.alert_kind_uav_alert
    }
)

/** The threat-type label for [uavType], or null for a missing or unknown type. */
@Composable
private fun typeLabel(uavType: String?): String? = when (uavType) {
    "missile" -> stringResource(R.string.alert_type_missile)
    "quad" -> stringResource(R.string.uav_quad)
    "jet" -> stringResource(R.string.uav_jet)
    "fixed-wing" -> stringResource(R.string.uav_fixed_wing)
    "balloon" -> stringResource(R.string.alert_type_balloon)
    "usv" -> stringResource(R.string.alert_type_usv)
    else -> null
}

/** Relative time label for [minutes] ago: now, minutes, whole hours, or hours and minutes. */
@Composable
private fun agoLabel(minutes: Long): String = when {
    // Any value below 1, including a negative age from a timestamp in the future, shows as "now".
    minutes < 1 -> stringResource(R.string.alert_ago_now)
    // Values from 1 to 59 are shown as a count of minutes.
    minutes < 60 -> stringResource(R.string.alert_ago_min, minutes)
    // An exact hour count drops the minutes, so 120 shows as 2 h. Otherwise the else branch splits
    // the value, so 135 shows as 2 h 15 min.
    minutes % 60 == 0L -> stringResource(R.string.alert_ago_h, minutes / 60)
    else -> stringResource(R.string.alert_ago_h_min, minutes / 60, minutes % 60)
}

/**
 * A composable lambda stored at top level. It draws the ic_share drawable at 20dp with a localized
 * content description whenever it is called from within a composition.
 */
private val shareIcon: @Composable (() -> Unit) = {
        Icon(
            painter = painterResource(R.drawable.ic_share),
            contentDescription = stringResource(R.string.alert_share),
            modifier = Modifier.size(20.dp),
        )
    }
