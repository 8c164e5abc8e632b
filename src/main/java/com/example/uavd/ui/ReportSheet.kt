/*
 * Builds the contents of several sheets, plus the small pieces they share. Each sheet takes its
 * values and callbacks from the caller and reports user actions through those callbacks. The
 * report form keeps no state of its own, while AlarmSheet keeps only a place name it looks up in
 * the background. SheetHeader and FieldLabel give every sheet the same title row with a close
 * button and the same field captions. The UavType helpers map each type to its label and icon
 * resources.
 */
package com.example.uavd.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.example.uavd.R
import android.text.format.DateUtils
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.uavd.data.SettlementHit
import com.example.uavd.geo.LatLng
import com.example.uavd.location.PinSource
import com.example.uavd.location.PositionPin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

private val startDrawingLabel: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.start_drawing)) }

private val setAlarmLabel: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.set_alarm)) }

private val grantPositionLabel: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.position_prompt_grant)) }

private val closeIcon: @Composable (() -> Unit) = {
                Icon(painterResource(R.drawable.ic_close), stringResource(R.string.sheet_close))
            }

/** Форма сообщения. Три поля: тип БПЛА, когда, действие (переход к рисованию). */
@Composable
fun ReportForm(
    uavType: UavType,
    onUavType: (UavType) -> Unit,
    secondsAgo: Long,
    onSecondsAgo: (Long) -> Unit,
    onSecondsAgoFinished: () -> Unit,
    onStartDrawing: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        SheetHeader(stringResource(R.string.sheet_title), onClose)

        FieldLabel(stringResource(R.string.label_uav_type))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each tile comes from an entry of UAV_TYPE_ORDER and gets an equal weight, so the
            // tiles share the row width. A tile is selected when it equals the uavType passed in,
            // so the highlight only moves when the parent feeds back the value it receives through
            // onUavType.
            for (type in UAV_TYPE_ORDER) {
                UavTypeCard(
                    type = type,
                    selected = type == uavType,
                    onClick = { onUavType(type) },
                    modifier = Modifier.weight(1f),
                )
            }
        }

        FieldLabel(stringResource(R.string.label_when))
        Text(
            timeAgoLabel(secondsAgo),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodyMedium,
        )
        // The slider works in stop indices, not seconds. Its range runs from 0 to the last index
        // and steps is size minus 2, which gives exactly one position per stop; with 5 stops, the
        // range 0..4 and 3 inner steps give positions 0, 1, 2, 3, 4. A drag rounds the float to
        // the nearest index and converts it back to seconds with reportStopSeconds. The thumb
        // position comes from reportStopIndex(secondsAgo), so it moves only when the parent passes
        // the new value back. onSecondsAgoFinished fires once, when the gesture ends.
        Slider(
            value = reportStopIndex(secondsAgo).toFloat(),
            onValueChange = { onSecondsAgo(reportStopSeconds(it.roundToInt())) },
            valueRange = 0f..(REPORT_MINUTE_STOPS.size - 1).toFloat(),
            steps = REPORT_MINUTE_STOPS.size - 2,
            onValueChangeFinished = onSecondsAgoFinished,
        )
        // One caption per stop, in the same order as the slider positions. SpaceBetween puts the
        // first and last captions at the ends of the row.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            for (minutes in REPORT_MINUTE_STOPS) {
                Text(
                    "$minutes",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }

        // Height is set before the top padding, so the 8 dp gap sits inside the 52 dp slot instead
        // of adding to it.
        Button(
            onClick = onStartDrawing,
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
                .padding(top = 8.dp),
        ) { Text(stringResource(R.string.action_draw_by_finger)) }
    }
}

/** Плитка выбора типа: иконка поверх короткой подписи, вся — одна зона нажатия. Выбранная
 *  подсвечена [primaryContainer], невыбранные обведены рамкой. */
@Composable
private fun UavTypeCard(
    type: UavType,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Both elevations are zero, so selected and unselected tiles differ only in fill, content
    // colour and border, never in shadow.
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        color = if (selected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent,
        contentColor = if (selected) {
            MaterialTheme.colorScheme.onPrimaryContainer
        } else {
            MaterialTheme.colorScheme.onSurface
        },
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = if (selected) {
            null
        } else {
            BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
        },
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 2.dp, vertical = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            Icon(
                painterResource(uavTypeIconRes(type)),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
            )
            // Labels longer than two lines are cut off, and the row aligns tiles to the top.
            Text(
                uavTypeLabel(type),
                textAlign = TextAlign.Center,
                maxLines = 2,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * Окно «поставить оповещение». Место берётся из названия города в [pin]; если его нет —
 * название ищется по [myPos] через [resolvePlace] в фоне, а пока его нет — показываются
 * координаты. Без [myPos] кнопка недоступна.
 */
@Composable
fun AlarmSheet(
    myPos: LatLng?,
    resolvePlace: suspend (LatLng) -> String?,
    onSetAlarm: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    pin: PositionPin? = null,
) {
    // Keyed on myPos, so a new position discards the name resolved for the old one instead of
    // showing it for the new position.
    var placeName by remember(myPos) { mutableStateOf<String?>(null) }
    // Restarts whenever myPos changes and cancels any lookup still running. It skips the lookup
    // when the pin already names a city or when there is no position. The effect is not keyed on
    // pin, so a change to pin alone does not restart it.
    LaunchedEffect(myPos) {
        if (pin?.cityName != null) return@LaunchedEffect
        val pos = myPos ?: return@LaunchedEffect
        // resolvePlace runs on the IO dispatcher. A null result leaves placeName null, so the
        // coordinates line stays.
        placeName = withContext(Dispatchers.IO) { resolvePlace(pos) }
    }
    val coords = myPos?.let { stringResource(R.string.alarm_place_coords, it.lat, it.lng) }
    // Fallback order: the pin's city, then the resolved name, then the formatted coordinates, then
    // a locating message. Example: with no pin and a known position, the coordinates show while
    // the lookup runs and are replaced once a name arrives.
    val place = pin?.cityName ?: placeName ?: coords ?: stringResource(R.string.alarm_place_locating)

    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        SheetHeader(stringResource(R.string.alarm_sheet_title), onClose)

        FieldLabel(stringResource(R.string.alarm_place_prefix))
        Text(
            place,
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodyLarge,
        )
        // Only manual pins get the age line. It is the time of updatedAtMs relative to now, at
        // minute resolution.
        if (pin != null && pin.source == PinSource.MANUAL) {
            Text(
                stringResource(
                    R.string.alarm_place_manual,
                    DateUtils.getRelativeTimeSpanString(
                        pin.updatedAtMs,
                        System.currentTimeMillis(),
                        DateUtils.MINUTE_IN_MILLIS,
                    ),
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        Text(
            stringResource(R.string.alarm_privacy),
            modifier = Modifier.padding(top = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )

        // Enabled only when myPos is present; a pin with a city name does not enable it by itself.
        Button(
            onClick = onSetAlarm,
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
                .padding(top = 8.dp),
            enabled = myPos != null,
        ) { Text(stringResource(R.string.action_set_alarm)) }
    }
}

/**
 * Объяснительное окно без полей: заголовок, текст и одно действие.
 */
@Composable
fun RationaleSheet(
    titleRes: Int,
    bodyRes: Int,
    actionRes: Int,
    onAction: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // titleRes, bodyRes and actionRes must be string resource ids, because each one is looked up
    // with stringResource.
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        SheetHeader(stringResource(titleRes), onClose)
        Text(stringResource(bodyRes), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        Button(onClick = onAction, modifier = Modifier.fillMaxWidth().height(52.dp).padding(top = 8.dp)) {
            Text(stringResource(actionRes))
        }
    }
}

/**
 * Окно выбора места для оповещений. Два пути: «дать доступ к геолокации» и «назвать город
 * самому» через поле-поиск прямо в окне.
 *
 * Включать геодоступ само это окно не может — за ним только callback.
 */
@Composable
fun PositionPromptSheet(
    onGrant: () -> Unit,
    onSearchSettlement: suspend (String) -> List<SettlementHit>,
    onCity: (SettlementHit) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        SheetHeader(stringResource(R.string.position_prompt_title), onClose)
        Text(
            stringResource(R.string.position_prompt_body),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        Button(onClick = onGrant, modifier = Modifier.fillMaxWidth().height(52.dp).padding(top = 8.dp)) {
            Text(stringResource(R.string.position_prompt_grant))
        }

        // The search bar below runs onSearchSettlement only for queries of at least two characters
        // after trimming. It passes the chosen hit straight to onCity and clears its own field.
        FieldLabel(stringResource(R.string.position_prompt_city))
        // Поиск населённого пункта с подсказками.
        SettlementSearchBar(
            onSearchSettlement,
            onCity,
        )
    }
}

/** Подсказка режима рисования. */
@Composable
fun DrawModeHint(modifier: Modifier = Modifier) {
    Text(
        stringResource(R.string.draw_mode_hint),
        modifier = modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * Shared title row for the sheets here. SpaceBetween pushes the close button to the right edge,
 * and onClose is passed through unchanged, so the caller decides what closing does.
 */
@Composable
fun SheetHeader(title: String, onClose: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, style = MaterialTheme.typography.headlineSmall)
        // Иконка крестика с contentDescription — закрытие окна доступно экранному чтецу.
        IconButton(onClick = onClose) {
            Icon(Icons.Default.Close, contentDescription = stringResource(R.string.action_close))
        }
    }
}

/**
 * Caption above a sheet field. Its 8 dp top padding adds to the column's 4 dp spacing to separate
 * one field group from the one before.
 */
@Composable
fun FieldLabel(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(top = 8.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelLarge,
    )
}

/** Подпись типа БПЛА. */
@Composable
private fun uavTypeLabel(type: UavType): String = stringResource(
    when (type) {
        // The when has no else branch, so each new UavType needs a label here and an icon in
        // uavTypeIconRes.
        UavType.QUAD -> R.string.uav_quad
        UavType.FIXED_WING -> R.string.uav_fixed_wing
        UavType.JET -> R.string.uav_jet
        UavType.UNKNOWN -> R.string.uav_unknown
    },
)

/** Иконка типа БПЛА; один уровень с [uavTypeLabel]. */
private fun uavTypeIconRes(type: UavType): Int = when (type) {
    // Covers the same four cases as uavTypeLabel; UavTypeCard uses these drawable ids for its tile
    // icons.
    UavType.QUAD -> R.drawable.ic_uav_drone
    UavType.FIXED_WING -> R.drawable.ic_uav_plane
    UavType.JET -> R.drawable.ic_uav_jet
    UavType.UNKNOWN -> R.drawable.ic_uav_unknown
}
