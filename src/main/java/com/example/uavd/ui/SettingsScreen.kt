/*
 * Renders the full-screen settings page as one scrolling column of sections. Each section is a
 * label, rows built from SettingsRow, and switches or segmented choices, with a divider between
 * sections. Every setting value comes in as a parameter and every change goes out through a
 * callback, so the page shows a new value only after the caller passes it back. The only local
 * state is three flags that open the push city picker, the push city editor and the position city
 * editor; they are kept with remember, not saved state.
 */
package com.example.uavd.ui

import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.example.uavd.R
import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.uavd.data.LayerVisibility
import com.example.uavd.data.PushSettings
import com.example.uavd.data.SettlementHit
import com.example.uavd.data.ThemeMode
import com.example.uavd.location.PositionMode
import com.example.uavd.location.PositionPin
import com.example.uavd.map.InputMode

private val backArrowIcon: @Composable (() -> Unit) = {
                    Icon(painterResource(R.drawable.ic_arrow_back), stringResource(R.string.sheet_close))
                }

private val chevronIcon1: @Composable (() -> Unit) = {
                    Icon(painterResource(R.drawable.ic_chevron_right), null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                }

private val chevronIcon2: @Composable (() -> Unit) = {
                    Icon(painterResource(R.drawable.ic_chevron_right), null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                }

private val chevronIcon3: @Composable (() -> Unit) = {
                    Icon(painterResource(R.drawable.ic_chevron_right), null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                }

private val chevronIcon4: @Composable (() -> Unit) = {
                    Icon(painterResource(R.drawable.ic_chevron_right), null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                }

private val chevronIcon5: @Composable (() -> Unit) = {
                    Icon(painterResource(R.drawable.ic_chevron_right), null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                }

private val chevronIcon6: @Composable (() -> Unit) = {
                    Icon(painterResource(R.drawable.ic_chevron_right), null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                }

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SettingsScreen(
    themeMode: ThemeMode, onThemeMode: (ThemeMode) -> Unit,
    layers: LayerVisibility, onLayers: (LayerVisibility) -> Unit,
    minSupport: Int, onMinSupport: (Int) -> Unit,
    relaxInZone: Boolean, onRelaxInZone: (Boolean) -> Unit,
    inputMode: InputMode, onInputMode: (InputMode) -> Unit,
    positionMode: PositionMode, onPositionMode: (PositionMode) -> Unit,
    pin: PositionPin?, onPickCity: (SettlementHit) -> Unit,
    settings: PushSettings?, onSearchSettlement: suspend (String) -> List<SettlementHit>,
    onEnablePush: (SettlementHit) -> Unit, onPushScope: (String) -> Unit,
    onDisablePush: () -> Unit, onRevokePermissions: () -> Unit,
    onOpenBot: () -> Unit, onOpenChannel: () -> Unit, onContactDeveloper: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // pickerOpen covers first-time push setup, cityEditOpen covers changing the subscribed city
    // and scope, and positionCityEditOpen covers the CITY position mode. All three use remember,
    // so they reset to closed if the screen is recreated.
    var pickerOpen by remember { mutableStateOf(false) }
    var cityEditOpen by remember { mutableStateOf(false) }
    var positionCityEditOpen by remember { mutableStateOf(false) }

    Surface(modifier = modifier.fillMaxSize()) {
        // Insets are applied before verticalScroll. imePadding shrinks the scroll viewport while
        // the keyboard is up, so the search fields lower down can still be scrolled into view.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .padding(horizontal = 16.dp)
                .navigationBarsPadding()
                .imePadding()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The back button only calls onClose, and its description comes from action_back so
            // screen readers announce it.
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                IconButton(onClick = onClose) {
                    Icon(
                        painter = painterResource(R.drawable.ic_back),
                        contentDescription = stringResource(R.string.action_back),
                        tint = MaterialTheme.colorScheme.secondary,
                    )
                }
                Text(
                    text = stringResource(R.string.settings_title),
                    style = MaterialTheme.typography.headlineSmall,
                )
            }

            SectionLabel(stringResource(R.string.label_theme))
            SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                ThemeModeOptions(themeMode, onThemeMode)
            }

            SectionDivider()
            SectionLabel(stringResource(R.string.label_push))
            // While settings is null, each tap on the switch flips pickerOpen, so two taps open
            // and then close the picker. The switch shows on only after the caller supplies
            // settings following onEnablePush.
            SettingsRow(
                iconRes = R.drawable.ic_bell,
                title = stringResource(R.string.push_row_title),
                trailing = {
                    PushRowTrailing(settings, onDisablePush, { pickerOpen = !pickerOpen }, { cityEditOpen = !cityEditOpen })
                },
            )
            // First-time setup path: the picker shows only while there is no subscription, and a
            // pick closes it before calling onEnablePush.
            if (settings == null && pickerOpen) {
                Text(
                    text = stringResource(R.string.push_pick_hint),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                SettlementSearchBar(
                    onSearch = onSearchSettlement,
                    onPick = { hit -> pickerOpen = false; onEnablePush(hit) },
                )
            }
            if (settings != null) {
                // Any scope value other than SCOPE_CITY is labelled as oblast.
                val scopeLabel = stringResource(
                    if (settings.scope == PushSettings.SCOPE_CITY) R.string.push_scope_city else R.string.push_scope_oblast
                )
                // This row and the chevron in the push switch row toggle the same cityEditOpen
                // flag.
                SettingsRow(
                    iconRes = R.drawable.ic_city,
                    title = stringResource(R.string.push_city_row),
                    subtitle = "${settings.cityName} · $scopeLabel",
                    trailing = {},
                    onClick = { cityEditOpen = !cityEditOpen },
                )
                if (cityEditOpen) {
                    // Picking here reuses onEnablePush with the new hit and closes the editor
                    // first. The scope chips below call onPushScope separately.
                    SettlementSearchBar(
                        onSearch = onSearchSettlement,
                        onPick = { hit -> cityEditOpen = false; onEnablePush(hit) },
                    )
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        PushScopeChips(settings, onPushScope)
                    }
                }
            }

            SectionDivider()
            SectionLabel(stringResource(R.string.label_layers))
            // Each layer switch sends a copy of layers with one flag changed, so the other flags
            // keep the values the caller last passed in.
            SettingsRow(
                iconRes = R.drawable.ic_waves,
                title = stringResource(R.string.layer_waves),
                trailing = { WavesLayerToggle(layers, onLayers) },
            )
            SettingsRow(
                iconRes = R.drawable.ic_waves,
                title = stringResource(R.string.layer_wave_ticks),
                trailing = { WaveTicksLayerToggle(layers, onLayers) },
            )
            SettingsRow(
                iconRes = R.drawable.ic_tracks,
                title = stringResource(R.string.layer_tracks),
                trailing = { TracksLayerToggle(layers, onLayers) },
            )
            SettingsRow(
                iconRes = R.drawable.ic_region,
                title = stringResource(R.string.layer_oblast),
                trailing = { OblastLayerToggle(layers, onLayers) },
            )
            Text(
                text = stringResource(R.string.layers_always_on),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )

            SectionDivider()
            SectionLabel(stringResource(R.string.label_filter_support))
            SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                MinSupportOptions(minSupport, onMinSupport)
            }
            SettingsRow(
                iconRes = R.drawable.ic_filter,
                title = stringResource(R.string.label_relax_in_zone),
                subtitle = stringResource(R.string.hint_relax_in_zone),
                trailing = { RelaxInZoneToggle(relaxInZone, onRelaxInZone) },
            )

            SectionDivider()
            SectionLabel(stringResource(R.string.label_position))
            SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                PositionModeOptions(positionMode, onPositionMode)
            }
            // The city row and its editor appear only in CITY mode. The row shows the pin's city,
            // or a none message when there is no pin.
            if (positionMode == PositionMode.CITY) {
                SettingsRow(
                    iconRes = R.drawable.ic_city,
                    title = stringResource(R.string.position_city_row),
                    subtitle = pin?.cityName ?: stringResource(R.string.position_city_none),
                    trailing = {},
                    onClick = { positionCityEditOpen = !positionCityEditOpen },
                )
                // The search stays open while no pin exists, so CITY mode always offers a way to
                // choose one. With a pin it opens from the row, and a pick closes it before
                // calling onPickCity.
                if (positionCityEditOpen || pin == null) {
                    SettlementSearchBar(
                        onSearch = onSearchSettlement,
                        onPick = { hit -> positionCityEditOpen = false; onPickCity(hit) },
                    )
                }
            }
            // The when covers every PositionMode with no else branch, so a new mode must get a
            // hint string here.
            val positionHint = when (positionMode) {
                PositionMode.GPS_FINE -> R.string.position_hint_gps_fine
                PositionMode.GPS_COARSE -> R.string.position_hint_gps_coarse
                PositionMode.CITY -> R.string.position_hint_city
            }
            Text(
                text = stringResource(positionHint),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )

            SectionDivider()
            SectionLabel(stringResource(R.string.label_reference))
            SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                InputModeOptions(inputMode, onInputMode)
            }
            // Only FROM_LOCATION has its own hint; every other input mode shows the free hint.
            Text(
                text = stringResource(
                    if (inputMode == InputMode.FROM_LOCATION) R.string.hint_from_location else R.string.hint_free,
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )

            SectionDivider()
            SectionLabel(stringResource(R.string.label_permissions))
            Text(
                text = stringResource(R.string.permissions_note),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            SettingsRow(
                iconRes = R.drawable.ic_shield,
                title = stringResource(R.string.revoke_permissions),
                trailing = {},
                onClick = onRevokePermissions,
            )

            SectionDivider()
            SectionLabel(stringResource(R.string.label_contact))
            // These rows only call back; opening the bot, the channel or a mail app is left to the
            // caller.
            SettingsRow(
                iconRes = R.drawable.ic_send,
                title = stringResource(R.string.bot_row),
                subtitle = stringResource(R.string.bot_handle),
                trailing = {},
                onClick = onOpenBot,
            )
            SettingsRow(
                iconRes = R.drawable.ic_send,
                title = stringResource(R.string.channel_row),
                subtitle = stringResource(R.string.channel_handle),
                trailing = {},
                onClick = onOpenChannel,
            )
            SettingsRow(
                iconRes = R.drawable.ic_mail,
                title = stringResource(R.string.contact_row),
                subtitle = stringResource(R.string.contact_email),
                trailing = {},
                onClick = onContactDeveloper,
            )
        }
    }
}

@Composable
private fun SectionLabel(text: String) {
    // uppercase() without a locale uses the invariant root locale, so section names are uppercased
    // the same way in every device language.
    Text(
        text = text.uppercase(),
        modifier = Modifier.padding(top = 10.dp, bottom = 2.dp),
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.sp,
        style = MaterialTheme.typography.labelMedium,
    )
}

@Composable
private fun SectionDivider() {
    // The divider carries its own 10 dp top gap, and the SectionLabel after it adds another 10 dp.
    HorizontalDivider(modifier = Modifier.padding(top = 10.dp))
}

/**
 * Slim settings row: tinted badge icon on the left, title + optional subtitle beneath,
 * and a trailing composable. Tapping anywhere on the row calls [onClick] when non-null.
 */
@Composable
private fun SettingsRow(
    @DrawableRes iconRes: Int,
    title: String,
    subtitle: String? = null,
    onClick: (() -> Unit)? = null,
    trailing: @Composable () -> Unit,
) {
    // Order matters here: clickable comes before the vertical padding, so the padded strip is also
    // part of the touch and ripple area. With onClick null, the row is not clickable at all.
    var rowModifier = Modifier.fillMaxWidth()
    if (onClick != null) rowModifier = rowModifier.clickable(onClick = onClick)
    rowModifier = rowModifier.padding(vertical = 6.dp)
    Row(
        modifier = rowModifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A 36 dp circle badge holds a 20 dp icon tinted for contrast on primaryContainer. Its
        // description is null, so screen readers read only the title.
        Box(
            modifier = Modifier
                .size(36.dp)
                .background(MaterialTheme.colorScheme.primaryContainer, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = painterResource(iconRes),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.onPrimaryContainer,
            )
        }
        // weight(1f) takes the width left between the badge and the trailing content, which pushes
        // the trailing content to the end edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge)
            if (subtitle != null) {
                Text(
                    subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        trailing()
    }
}

/** One segmented button per option; the selected one is [selected]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun <T> SingleChoiceSegmentedButtonRowScope.Options(options: List<Pair<T, String>>, selected: T, onSelect: (T) -> Unit) {
    // Options are matched by equality. itemShape(i, size) rounds only the outer ends of the first
    // and last buttons. If selected equals no option, no button is highlighted.
    options.forEachIndexed { i, (value, label) ->
        SegmentedButton(
            selected = value == selected,
            onClick = { onSelect(value) },
            shape = SegmentedButtonDefaults.itemShape(i, options.size),
        ) { Text(label, maxLines = 1) }
    }
}

/**
 * Buttons appear in list order: system, light, dark. The labels are resolved during composition,
 * so they follow a language change.
 */
@Composable
private fun SingleChoiceSegmentedButtonRowScope.ThemeModeOptions(mode: ThemeMode, onMode: (ThemeMode) -> Unit) = Options(
    listOf(
        ThemeMode.SYSTEM to stringResource(R.string.theme_system),
        ThemeMode.LIGHT to stringResource(R.string.theme_light),
        ThemeMode.DARK to stringResource(R.string.theme_dark),
    ),
    mode, onMode,
)

/**
 * Offers 1, 2 and 3, each paired with its own digit as the label. A minSupport outside 1..3 leaves
 * all three unselected.
 */
@Composable
private fun SingleChoiceSegmentedButtonRowScope.MinSupportOptions(minSupport: Int, onMinSupport: (Int) -> Unit) =
    Options((1..3).map { it to "$it" }, minSupport, onMinSupport)

@Composable
private fun SingleChoiceSegmentedButtonRowScope.PositionModeOptions(mode: PositionMode, onMode: (PositionMode) -> Unit) = Options(
    listOf(
        PositionMode.GPS_FINE to stringResource(R.string.position_mode_fine),
        PositionMode.GPS_COARSE to stringResource(R.string.position_mode_coarse),
        PositionMode.CITY to stringResource(R.string.position_mode_city),
    ),
    mode, onMode,
)

/**
 * With two options, itemShape rounds the start of the first button and the end of the second.
 */
@Composable
private fun SingleChoiceSegmentedButtonRowScope.InputModeOptions(mode: InputMode, onMode: (InputMode) -> Unit) = Options(
    listOf(
        InputMode.FROM_LOCATION to stringResource(R.string.input_mode_from_location),
        InputMode.FREE to stringResource(R.string.input_mode_free),
    ),
    mode, onMode,
)

/** Push switch: on opens the settlement picker, off unsubscribes; while on, the chevron edits the city. */
@Composable
private fun PushRowTrailing(settings: PushSettings?, onDisable: () -> Unit, onTogglePicker: () -> Unit, onToggleCityEdit: () -> Unit) {
    // The chevron appears only while subscribed and toggles city editing. The switch state is
    // settings != null, so turning it on only asks to toggle the picker, while turning it off
    // calls onDisable at once.
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (settings != null) IconButton(onClick = onToggleCityEdit) {
            Icon(painterResource(R.drawable.ic_chevron_right), stringResource(R.string.push_city_row))
        }
        Switch(checked = settings != null, onCheckedChange = { on -> if (on) onTogglePicker() else onDisable() })
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PushScopeChips(settings: PushSettings, onPushScope: (String) -> Unit) {
    // Two fixed chips, city and oblast. The chip whose constant equals settings.scope is selected,
    // and a tap sends that constant even when it is already selected.
    for ((scope, label) in listOf(PushSettings.SCOPE_CITY to R.string.push_scope_city, PushSettings.SCOPE_OBLAST to R.string.push_scope_oblast)) {
        FilterChip(selected = settings.scope == scope, onClick = { onPushScope(scope) }, label = { Text(stringResource(label)) })
    }
}

@Composable
private fun WavesLayerToggle(layers: LayerVisibility, onLayers: (LayerVisibility) -> Unit) =
    Switch(checked = layers.waves, onCheckedChange = { onLayers(layers.copy(waves = it)) })

@Composable
private fun WaveTicksLayerToggle(layers: LayerVisibility, onLayers: (LayerVisibility) -> Unit) =
    Switch(checked = layers.waveTicks, onCheckedChange = { onLayers(layers.copy(waveTicks = it)) })

@Composable
private fun TracksLayerToggle(layers: LayerVisibility, onLayers: (LayerVisibility) -> Unit) =
    Switch(checked = layers.tracks, onCheckedChange = { onLayers(layers.copy(tracks = it)) })

@Composable
private fun OblastLayerToggle(layers: LayerVisibility, onLayers: (LayerVisibility) -> Unit) =
    Switch(checked = layers.oblastAlerts, onCheckedChange = { onLayers(layers.copy(oblastAlerts = it)) })

/**
 * Passes the callback straight through, so the switch changes only when the caller updates
 * relaxInZone.
 */
@Composable
private fun RelaxInZoneToggle(relax: Boolean, onRelax: (Boolean) -> Unit) = Switch(checked = relax, onCheckedChange = onRelax)
