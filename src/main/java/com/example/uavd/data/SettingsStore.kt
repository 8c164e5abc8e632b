/*
 * Persists the app's settings in one Preferences DataStore file, through paired suspend load and
 * set functions. Each load reads one snapshot with first() and fills in a default, or returns
 * null, when a key is missing. Enum settings are stored by constant name and parsed back with
 * valueOf, so a name that no longer matches any constant falls back the same way a missing one
 * does. Each setter runs as one edit transaction, and grouped values (layers, push, pins) are
 * written in a single edit so a later load sees them together. Turning push off clears only its
 * enabled flag and keeps the saved city and coordinates.
 */
package com.example.uavd.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.example.uavd.geo.LatLng
import com.example.uavd.location.PinSource
import com.example.uavd.location.PositionMode
import com.example.uavd.location.PositionPin
import com.example.uavd.map.InputMode
import com.example.uavd.ui.UavType
import kotlinx.coroutines.flow.first

/**
 * Top-level delegate, so every SettingsStore shares one DataStore for the file; DataStore does not
 * allow two active instances on the same file.
 */
private val Context.reportDataStore: DataStore<Preferences> by preferencesDataStore(name = "report_settings")

class SettingsStore(private val context: Context) {

    // The key strings are the names stored on disk, so renaming one makes previously saved values
    // unreadable and the matching load falls back to its default.
    internal object Keys {
        val uavType = stringPreferencesKey("uav_type")
        val secondsAgo = longPreferencesKey("seconds_ago")
        val inputMode = stringPreferencesKey("input_mode")
        val minSupport = intPreferencesKey("min_support")
        val relaxInZone = booleanPreferencesKey("relax_in_zone")
        val role = stringPreferencesKey("role")
        val themeMode = stringPreferencesKey("theme_mode")
        val layerWaves = booleanPreferencesKey("layer_waves")
        val layerTracks = booleanPreferencesKey("layer_tracks")
        val layerOblast = booleanPreferencesKey("layer_oblast")
        val layerWaveTicks = booleanPreferencesKey("layer_wave_ticks")
        val dismissedUpdate = intPreferencesKey("dismissed_update")
        val whatsNewSeen = intPreferencesKey("whats_new_seen")
        val pushEnabled = booleanPreferencesKey("push_enabled")
        val pushCity = stringPreferencesKey("push_city")
        val pushLat = doublePreferencesKey("push_lat")
        val pushLon = doublePreferencesKey("push_lon")
        val pushScope = stringPreferencesKey("push_scope")
        val positionMode = stringPreferencesKey("position_mode")
        val gpsPinLat = doublePreferencesKey("gps_pin_lat")
        val gpsPinLon = doublePreferencesKey("gps_pin_lon")
        val gpsPinUpdatedAt = longPreferencesKey("gps_pin_updated_at")
        val cityPinLat = doublePreferencesKey("city_pin_lat")
        val cityPinLon = doublePreferencesKey("city_pin_lon")
        val cityPinName = stringPreferencesKey("city_pin_name")
        val cityPinUpdatedAt = longPreferencesKey("city_pin_updated_at")
    }

    // Falls back to QUAD, 0 seconds and FROM_LOCATION per missing field; for example, a stored
    // type name that is not a UavType constant yields QUAD while the other two fields still load.
    suspend fun load(): ReportSettings {
        val p = context.reportDataStore.data.first()
        // runCatching absorbs the IllegalArgumentException that valueOf throws for an unknown
        // name, turning it into null so the elvis default applies.
        val type = p[Keys.uavType]?.let { runCatching { UavType.valueOf(it) }.getOrNull() }
            ?: UavType.QUAD
        val secondsAgo = p[Keys.secondsAgo] ?: 0L
        val mode = p[Keys.inputMode]?.let { runCatching { InputMode.valueOf(it) }.getOrNull() }
            ?: InputMode.FROM_LOCATION
        return ReportSettings(type, secondsAgo, mode)
    }

    suspend fun setUavType(type: UavType) {
        context.reportDataStore.edit { it[Keys.uavType] = type.name }
    }

    suspend fun setSecondsAgo(seconds: Long) {
        context.reportDataStore.edit { it[Keys.secondsAgo] = seconds }
    }

    suspend fun setInputMode(mode: InputMode) {
        context.reportDataStore.edit { it[Keys.inputMode] = mode.name }
    }

    // Returns 1 when nothing has been saved yet.
    suspend fun loadMinSupport(): Int {
        val p = context.reportDataStore.data.first()
        return p[Keys.minSupport] ?: 1
    }

    suspend fun setMinSupport(minSupport: Int) {
        context.reportDataStore.edit { it[Keys.minSupport] = minSupport }
    }

    suspend fun loadRelaxInZone(): Boolean {
        val p = context.reportDataStore.data.first()
        return p[Keys.relaxInZone] ?: false
    }

    suspend fun setRelaxInZone(relax: Boolean) {
        context.reportDataStore.edit { it[Keys.relaxInZone] = relax }
    }

    /** Сохранённая роль; null = роль не сохранена или неизвестна. */
    suspend fun loadRole(): Role? {
        // Unlike the other enum loads, this one has no default, so callers can tell "never chosen"
        // apart from a real role.
        val p = context.reportDataStore.data.first()
        return p[Keys.role]?.let { runCatching { Role.valueOf(it) }.getOrNull() }
    }

    suspend fun setRole(role: Role) {
        context.reportDataStore.edit { it[Keys.role] = role.name }
    }

    // An absent or unrecognised name gives SYSTEM.
    suspend fun loadThemeMode(): ThemeMode {
        val p = context.reportDataStore.data.first()
        return p[Keys.themeMode]?.let { runCatching { ThemeMode.valueOf(it) }.getOrNull() }
            ?: ThemeMode.SYSTEM
    }

    suspend fun setThemeMode(mode: ThemeMode) {
        context.reportDataStore.edit { it[Keys.themeMode] = mode.name }
    }

    // Each layer defaults to visible on its own, so a missing key turns on only its own layer.
    suspend fun loadLayers(): LayerVisibility {
        val p = context.reportDataStore.data.first()
        return LayerVisibility(
            waves = p[Keys.layerWaves] ?: true,
            tracks = p[Keys.layerTracks] ?: true,
            oblastAlerts = p[Keys.layerOblast] ?: true,
            waveTicks = p[Keys.layerWaveTicks] ?: true,
        )
    }

    // All four flags go in one transaction, so a load never sees half of an update.
    suspend fun setLayers(layers: LayerVisibility) {
        context.reportDataStore.edit {
            it[Keys.layerWaves] = layers.waves
            it[Keys.layerTracks] = layers.tracks
            it[Keys.layerOblast] = layers.oblastAlerts
            it[Keys.layerWaveTicks] = layers.waveTicks
        }
    }

    // Returns 0 when no update has been dismissed.
    suspend fun loadDismissedUpdate(): Int {
        val p = context.reportDataStore.data.first()
        return p[Keys.dismissedUpdate] ?: 0
    }

    suspend fun setDismissedUpdate(code: Int) {
        context.reportDataStore.edit { it[Keys.dismissedUpdate] = code }
    }

    /** Код, для якого показано "що нового"; null = ще не збережено. */
    suspend fun loadWhatsNewSeen(): Int? {
        val p = context.reportDataStore.data.first()
        return p[Keys.whatsNewSeen]
    }

    suspend fun setWhatsNewSeen(code: Int) {
        context.reportDataStore.edit { it[Keys.whatsNewSeen] = code }
    }

    // Returns null unless the enabled flag is explicitly true and the city, latitude and longitude
    // are all stored. After clearPush the data stays but this still returns null, and setPush
    // turns it back on.
    suspend fun loadPush(): PushSettings? {
        val p = context.reportDataStore.data.first()
        // Comparing with true treats a missing flag the same as false.
        if (p[Keys.pushEnabled] != true) return null
        val name = p[Keys.pushCity] ?: return null
        val lat = p[Keys.pushLat] ?: return null
        val lon = p[Keys.pushLon] ?: return null
        // A missing scope defaults to SCOPE_OBLAST, so only the first three fields are required.
        val scope = p[Keys.pushScope] ?: PushSettings.SCOPE_OBLAST
        return PushSettings(name, lat, lon, scope)
    }

    suspend fun setPush(push: PushSettings) {
        context.reportDataStore.edit {
            it[Keys.pushEnabled] = true
            it[Keys.pushCity] = push.cityName
            it[Keys.pushLat] = push.lat
            it[Keys.pushLon] = push.lon
            it[Keys.pushScope] = push.scope
        }
    }

    // Leaves the city, coordinates and scope in place; the next setPush overwrites them.
    suspend fun clearPush() {
        context.reportDataStore.edit { it[Keys.pushEnabled] = false }
    }

    // An absent or unrecognised name gives GPS_FINE.
    suspend fun loadPositionMode(): PositionMode {
        val p = context.reportDataStore.data.first()
        return p[Keys.positionMode]?.let { runCatching { PositionMode.valueOf(it) }.getOrNull() }
            ?: PositionMode.GPS_FINE
    }

    suspend fun setPositionMode(mode: PositionMode) {
        context.reportDataStore.edit { it[Keys.positionMode] = mode.name }
    }

    // Needs both coordinates to return a pin. A missing timestamp becomes 0, and the source is
    // always GPS because the source is not stored.
    suspend fun loadGpsPin(): PositionPin? {
        val p = context.reportDataStore.data.first()
        val lat = p[Keys.gpsPinLat] ?: return null
        val lon = p[Keys.gpsPinLon] ?: return null
        return PositionPin(
            pos = LatLng(lat, lon),
            source = PinSource.GPS,
            updatedAtMs = p[Keys.gpsPinUpdatedAt] ?: 0L,
        )
    }

    // Only the position and timestamp are written; the pin's source and cityName are dropped, and
    // loadGpsPin rebuilds the source as GPS.
    suspend fun setGpsPin(pin: PositionPin) {
        context.reportDataStore.edit {
            it[Keys.gpsPinLat] = pin.pos.lat
            it[Keys.gpsPinLon] = pin.pos.lng
            it[Keys.gpsPinUpdatedAt] = pin.updatedAtMs
        }
    }

    // Also needs the stored name, unlike the GPS pin; the source is always MANUAL.
    suspend fun loadCityPin(): PositionPin? {
        val p = context.reportDataStore.data.first()
        val lat = p[Keys.cityPinLat] ?: return null
        val lon = p[Keys.cityPinLon] ?: return null
        val name = p[Keys.cityPinName] ?: return null
        return PositionPin(
            pos = LatLng(lat, lon),
            source = PinSource.MANUAL,
            updatedAtMs = p[Keys.cityPinUpdatedAt] ?: 0L,
            cityName = name,
        )
    }

    suspend fun setCityPin(pin: PositionPin) {
        context.reportDataStore.edit {
            it[Keys.cityPinLat] = pin.pos.lat
            it[Keys.cityPinLon] = pin.pos.lng
            // A null cityName is still written, as an empty string, so the name key exists and
            // loadCityPin's presence check passes.
            it[Keys.cityPinName] = pin.cityName ?: ""
            it[Keys.cityPinUpdatedAt] = pin.updatedAtMs
        }
    }
}
