/*
 * Hosts the app's single screen. The activity turns the stored theme mode into a dark or light
 * flag and passes a location provider and the view model into AppScreen. It also forwards an alert
 * id carried by a launch or new intent to the view model. AppScreen collects the view model's
 * flows into state and draws the map with floating report and alarm buttons, banners and bottom
 * sheets, each sheet shown by its own boolean or key. Report and alarm taps follow one gating
 * order: role check, then a GPS fix when mode and permission allow, then an existing pin, and
 * otherwise a position prompt that either requests permission or lets the user pick a city.
 */
package com.example.uavd

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.example.uavd.data.Geocoder
import com.example.uavd.data.IpGeolocator
import com.example.uavd.data.MapConfig
import com.example.uavd.data.Role
import com.example.uavd.data.SettlementHit
import com.example.uavd.data.ThemeMode
import com.example.uavd.data.canAlarm
import com.example.uavd.data.canTrack
import com.example.uavd.location.Fix
import com.example.uavd.location.LocationProvider
import com.example.uavd.location.PinSource
import com.example.uavd.location.PositionMode
import com.example.uavd.map.InputMode
import com.example.uavd.map.MapScreen
import com.example.uavd.push.PushService
import com.example.uavd.ui.AlertDetailSheet
import com.example.uavd.ui.CHANNEL_URL
import com.example.uavd.ui.AlarmSheet
import com.example.uavd.ui.OnboardingPager
import com.example.uavd.ui.PositionPromptSheet
import com.example.uavd.ui.RationaleSheet
import com.example.uavd.ui.ReportForm
import com.example.uavd.ui.SettingsScreen
import com.example.uavd.ui.WHATS_NEW_LINK
import com.example.uavd.ui.botLink
import com.example.uavd.ui.uavTypeWire
import com.example.uavd.ui.theme.FabBordo
import com.example.uavd.ui.theme.UavdTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The start: the map screen in [UavdTheme]; a push tap's alert id focuses that alert. */
class MainActivity : ComponentActivity() {
    /**
     * Scoped to the activity by viewModels(), so the same instance survives rotation and feeds
     * both the theme choice and AppScreen.
     */
    private val vm: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built on every onCreate with this activity as its context, so a recreated activity hands
        // a fresh provider to the composition.
        val provider = LocationProvider(this)
        // Runs before setContent, so an alert id from a cold-start push tap reaches the view model
        // before the first composition collects focusAlert.
        focusFromPush(intent)
        setContent {
            // Only the theme wrapper reads this here; AppScreen collects the same flow separately
            // for the settings screen.
            val themeMode by vm.themeMode.collectAsState()
            // SYSTEM follows the device setting and recomposes when it changes; LIGHT and DARK
            // ignore it.
            val dark = when (themeMode) {
                ThemeMode.SYSTEM -> isSystemInDarkTheme()
                ThemeMode.LIGHT -> false
                ThemeMode.DARK -> true
            }
            UavdTheme(darkTheme = dark) { AppScreen(provider, vm) }
        }
    }

    /**
     * An intent delivered to the already running activity arrives here instead of onCreate, so it
     * goes through the same focus routine.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        focusFromPush(intent)
    }

    private fun focusFromPush(intent: Intent?) {
        // A null intent, or one without the alert extra such as a launcher start, does nothing;
        // only a non-null id reaches focusAlertFromPush.
        intent?.getStringExtra(PushService.EXTRA_ALERT_ID)?.let(vm::focusAlertFromPush)
    }
}

/**
 * The opt-in is needed for ModalBottomSheet. Each later sheet renders only while its flag or key
 * is set, and sheets declared later in the function are composed after the map Box.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppScreen(provider: LocationProvider, vm: MainViewModel) {
    // The unfiltered list goes only to the debug HUD; the map itself draws the filtered
    // visibleTracks.
    val allTracks by vm.tracks.collectAsState()
    val tracks by vm.visibleTracks.collectAsState()
    val alerts by vm.visibleAlerts.collectAsState()
    val crowdAlarms by vm.visibleCrowdAlarms.collectAsState()
    val waves by vm.visibleWaves.collectAsState()
    val notice by vm.notice.collectAsState()
    val alert by vm.selectedAlert.collectAsState()
    val minSupport by vm.minSupport.collectAsState()
    val relaxInZone by vm.relaxInZone.collectAsState()
    val connected by vm.isConnected.collectAsState()
    val settings by vm.reportSettings.collectAsState()
    val role by vm.role.collectAsState()
    val needsOnboarding by vm.needsOnboarding.collectAsState()
    val themeMode by vm.themeMode.collectAsState()
    val layers by vm.layers.collectAsState()
    val updateInfo by vm.updateAvailable.collectAsState()
    val showWhatsNew by vm.whatsNew.collectAsState()
    val push by vm.push.collectAsState()
    val focusAlert by vm.focusAlert.collectAsState()
    // Read as a plain property rather than collected, so a change to it does not by itself
    // recompose this screen.
    val cfg: MapConfig = vm.mapConfig
    val scope = rememberCoroutineScope() // used by suspend-backed handlers below
    val ctx = LocalContext.current
    // Kept across recompositions; it is used only by focusFixSource as the coarse IP-based
    // fallback, and it runs on the IO dispatcher there.
    val geolocator = remember { IpGeolocator(Config.IP_URL) }
    // Plain remember, unlike the sheet flags, so it is lost when the activity is recreated until
    // the next fix fills it.
    val currentFix = remember { mutableStateOf<Fix?>(null) } // latest fix — drives the accuracy circle
    val pin by vm.pin.collectAsState()
    val posMode by vm.positionMode.collectAsState()
    val cityPin by vm.cityPin.collectAsState()
    // Snapshot for this composition only. Callbacks that run after acquireFix read vm.pin.value
    // instead, because this value does not see a pin that the fix has just set.
    val pinPos = pin?.pos

    // Location permission matching the chosen position mode.
    val requestedPermission = when (posMode) {
        // Only GPS_COARSE maps to the coarse permission; GPS_FINE and CITY both map to fine, and
        // every caller checks for CITY before using it.
        PositionMode.GPS_COARSE -> Manifest.permission.ACCESS_COARSE_LOCATION
        else -> Manifest.permission.ACCESS_FINE_LOCATION
    }

    // Toggled by a long press on the map menu and passed to MapScreen as showHud.
    var debugHudOpen by rememberSaveable { mutableStateOf(false) }
    var drawMode by rememberSaveable { mutableStateOf(false) } // own-track drawing overlay, kept across rotation
    var composeOpen by rememberSaveable { mutableStateOf(false) } // report sheet
    var alarmSheetOpen by rememberSaveable { mutableStateOf(false) }
    var settingsOpen by rememberSaveable { mutableStateOf(false) }
    var roleSheetOpen by rememberSaveable { mutableStateOf(false) }
    var pendingTrackRationale by rememberSaveable { mutableStateOf(false) } // TRACK fully-disclosed rationale shown on tap
    var positionPromptFor by rememberSaveable { mutableStateOf<String?>(null) } // tapped blocked action awaiting position ("alarm"/"track"); keyed by the action, not re-derived
    // Set to true to request one re-center, and reset to false by MapScreen through
    // onFocusSelfConsumed. Setting it to true while it is already true changes nothing until it
    // has been consumed.
    var focusSelfPulse by remember { mutableStateOf(false) } // one-shot "locate me" request to MapScreen
    // One instance serves the alarm sheet's reverse lookup and both settlement searches.
    val geocoder = remember { Geocoder() }
    val snackbar = remember { SnackbarHostState() }

    val snackSent = stringResource(R.string.snackbar_sent) // resolved during composition for use in callbacks
    val snackAlarmSent = stringResource(R.string.snackbar_alarm_sent)
    val pinHint = stringResource(R.string.pin_hint) // shown when an action is blocked pending a position

    // Alarm flow: once permission is answered, try a fix and open the alarm sheet if a pin exists.
    val alarmPermLauncher = rememberLauncherForActivityResult(contract = ActivityResultContracts.RequestPermission()) { granted ->
        scope.launch {
            // A denial still falls through to the pin check, so a pin placed earlier still opens
            // the alarm sheet without a fresh fix.
            if (granted) acquireFix(vm, provider, currentFix)
            // Reads the view model directly because acquireFix may have placed the pin moments
            // ago, after this composition's pin snapshot was taken.
            if (vm.pin.value != null) {
                alarmSheetOpen = true
                if (vm.pin.value != null) focusSelfPulse = true
            } else {
                // Neither a fix nor an earlier pin exists, so the user gets a hint instead of a
                // sheet.
                snackbar.showSnackbar(pinHint)
            }
        }
    }
    // Holds the chosen settlement across the notification permission dialog. Plain remember, so it
    // does not survive activity recreation.
    var pendingSubscribe by remember { mutableStateOf<SettlementHit?>(null) }
    val pushDenied = stringResource(R.string.push_permission_denied) // shown when declining notification permission
    val notifPermLauncher = rememberLauncherForActivityResult(contract = ActivityResultContracts.RequestPermission()) { granted ->
        val pending = pendingSubscribe
        pendingSubscribe = null
        // Cleared before branching so each dialog result uses it at most once; a denial or a
        // missing settlement shows the denied message.
        if (granted && pending != null) vm.enablePush(pending) else scope.launch { snackbar.showSnackbar(pushDenied) }
    }
    // Drawing flow: once permission is answered, try a fix and start drawing if a pin exists.
    val trackPermLauncher = rememberLauncherForActivityResult(contract = ActivityResultContracts.RequestPermission()) { granted ->
        scope.launch {
            // Same steps as the alarm launcher, but success enters drawing mode instead of opening
            // a sheet.
            if (granted) acquireFix(vm, provider, currentFix)
            if (vm.pin.value != null) {
                drawMode = true
                if (vm.pin.value != null) focusSelfPulse = true
            } else {
                snackbar.showSnackbar(pinHint)
            }
        }
    }

    // Permission request after switching position mode in Settings (GPS_FINE <-> GPS_COARSE)
    val settingsPositionPermLauncher = rememberLauncherForActivityResult(contract = ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            // Only a grant fetches a fix; on denial the new mode stays stored in the view model
            // and nothing else happens.
            scope.launch { acquireFix(vm, provider, currentFix) }
        }
    }

    // One-shot on appear: start the view model and capture a fix if location is already granted.
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once each time AppScreen enters composition, including after
        // activity recreation, so vm.start() must cope with repeated calls.
        vm.start()
        // Either location grant is enough here, whatever the mode; acquireFix itself returns early
        // in CITY mode.
        if (hasPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ||
            hasPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)
        ) {
            acquireFix(vm, provider, currentFix)
        }
    }

    // Ask the map to center on the own pin, if there is one.
    fun requestFocusSelf() {
        // Reads vm.pin.value, so it also sees a pin set earlier in the same callback.
        if (vm.pin.value != null) focusSelfPulse = true
    }

    // Start drawing an own track once a position is known; otherwise ask for one.
    fun startDrawing() {
        scope.launch {
            // CITY mode or a missing permission skips the GPS step and relies on any pin that
            // already exists.
            if (posMode != PositionMode.CITY && hasPermission(ctx, requestedPermission)) {
                acquireFix(vm, provider, currentFix)
            }
            // For example, in GPS_FINE without permission and with no pin, positionPromptFor
            // becomes "track" and the prompt sheet opens; a later city choice or permission grant
            // continues into drawing.
            if (vm.pin.value != null) drawMode = true else positionPromptFor = "track"
        }
    }

    // Subscribe to a settlement, asking for the notification permission first where needed.
    fun enablePushWithPermission(hit: SettlementHit) {
        // The notification runtime permission exists only from API 33; older devices subscribe
        // straight away.
        if (Build.VERSION.SDK_INT >= 33 && !hasPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)) {
            pendingSubscribe = hit
            notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            return
        }
        vm.enablePush(hit)
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // In drawing mode the map takes a point and azimuth through onBearing, which submits the
        // report with the sheet's UAV type and time offset, leaves drawing mode and confirms with
        // a snackbar.
        MapScreen(
            tracks = tracks,
            bearingMode = drawMode,
            onBearing = { point, azimuth ->
                // Free input counts as manual; otherwise the pin's own source.
                val source = if (settings.inputMode == InputMode.FREE) PinSource.MANUAL.wire else pin?.source?.wire
                vm.submit(point, azimuth, settings.secondsAgo, uavTypeWire(settings.uavType), source)
                drawMode = false
                scope.launch { snackbar.showSnackbar(snackSent) }
            },
            online = connected,
            onMenuLongClick = { debugHudOpen = !debugHudOpen },
            alerts = alerts,
            crowdAlarms = crowdAlarms,
            waves = waves,
            myPos = pinPos,
            accuracy = currentFix.value?.accuracyM, // GPS precision of the fixed pin (debug HUD)
            myPosManual = pin?.source == PinSource.MANUAL,
            mode = settings.inputMode,
            showHud = debugHudOpen,
            hudTracks = allTracks,
            minSupport = minSupport,
            config = cfg,
            showWaves = layers.waves,
            showTracks = layers.tracks,
            showOblastAlerts = layers.oblastAlerts,
            showWaveTicks = layers.waveTicks,
            onMenuClick = { settingsOpen = true },
            onExitBearing = { drawMode = false },
            focusSelfSource = {
                if (posMode == PositionMode.CITY ||
                    !hasPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) &&
                    !hasPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)
                ) {
                    // Null means no self-position is offered: CITY mode, or neither location
                    // permission is granted.
                    null
                } else {
                    // Fetches a fresh fix directly rather than through acquireFix, because the
                    // CITY check has already been done above. It still updates both the accuracy
                    // state and the view model's pin.
                    val f = provider.currentFix()
                    if (f != null) {
                        currentFix.value = f
                        vm.onFix(f.pos)
                    }
                    // The fresh position, or null when the provider gives no fix.
                    f?.pos
                }
            },
            focusFixSource = { withContext(Dispatchers.IO) { geolocator.locate() } }, // coarse IP fallback
            notice = notice,
            onNoticeDismiss = vm::dismissNotice,
            onAlertTap = vm::selectAlert,
            focusAlert = focusAlert,
            onFocusConsumed = vm::consumeFocus,
            focusSelf = focusSelfPulse,
            onFocusSelfConsumed = { focusSelfPulse = false },
            modifier = Modifier.fillMaxSize(),
        )

        // Drawing-mode banner, shown only while drawing.
        if (drawMode) {
            // The 0.85 alpha keeps the map partly visible under the hint.
            Surface(modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth(), color = MaterialTheme.colorScheme.surface.copy(alpha = 0.85f)) {
                Text(stringResource(R.string.tracks_drawing_hint), style = MaterialTheme.typography.bodySmall, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp))
            }
        }

        // Right-edge buttons: report above, mobilization alarm below. Hidden while drawing.
        if (!drawMode) Column(
            modifier = Modifier.align(Alignment.BottomEnd).navigationBarsPadding().padding(end = 16.dp, bottom = 56.dp),
            horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Report — role-gated; without the tracking role the disclosure is shown first.
            FloatingActionButton(
                onClick = { if (role.canTrack()) { composeOpen = true; requestFocusSelf() } else pendingTrackRationale = true },
                shape = CircleShape, containerColor = FabBordo, contentColor = Color.White,
            ) {
                // Without the tracking role this button opens the disclosure sheet instead of the
                // report form.
                Icon(Icons.Filled.Add, contentDescription = stringResource(R.string.fab_report))
            }
            // Mobilization alarm — role-gated; needs a position (fix or existing pin) before the sheet opens.
            FloatingActionButton(
                onClick = {
                    if (!role.canAlarm()) {
                        // Opens the role picker; choosing a role that can alarm continues into the
                        // same position checks below.
                        roleSheetOpen = true
                    } else if (posMode != PositionMode.CITY && hasPermission(ctx, requestedPermission)) {
                        // Launched because acquireFix suspends; the pin is re-read afterwards so
                        // that a position the fix just produced opens the sheet.
                        scope.launch {
                            acquireFix(vm, provider, currentFix)
                            if (vm.pin.value != null) { alarmSheetOpen = true; requestFocusSelf() } else positionPromptFor = "alarm"
                        }
                    } else if (pin != null) {
                        // Reached in CITY mode or without the mode's permission; an existing pin
                        // is enough to open the sheet.
                        alarmSheetOpen = true
                        requestFocusSelf()
                    } else {
                        // No way to get a position, so the prompt offers a permission request or a
                        // city choice.
                        positionPromptFor = "alarm"
                    }
                },
                shape = CircleShape, containerColor = FabBordo, contentColor = Color.White,
            ) {
                Icon(Icons.Filled.Notifications, contentDescription = stringResource(R.string.fab_alarm))
            }
        }

        // Brief feedback after a report is sent.
        SnackbarHost(snackbar, modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 40.dp))

        // Non-blocking "new version" alert (until dismissed).
        updateInfo?.let { u ->
            UpdateBanner(
                notes = u.notes,
                onDownload = { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) },
                onDismiss = vm::dismissUpdate,
                modifier = Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(12.dp),
            )
        }

        // "What's new" summary; hidden during onboarding and while drawing. "Details" opens the channel.
        if (showWhatsNew && !needsOnboarding && !drawMode) WhatsNewBanner(versionName = "0.9.1", onDetails = { openUrl(ctx, WHATS_NEW_LINK) }, onDismiss = vm::dismissWhatsNew, modifier = Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(12.dp))
    }

    // Report sheet; starting a track needs a position first.
    if (composeOpen) ModalBottomSheet(onDismissRequest = { composeOpen = false }, dragHandle = null, contentWindowInsets = { WindowInsets(0, 0, 0, 0) }) {
        // onStartDrawing closes the report sheet before startDrawing, so the drawing overlay and
        // its banner are not left under an open sheet.
        ReportForm(
            uavType = settings.uavType,
            onUavType = vm::setUavType,
            secondsAgo = settings.secondsAgo,
            onSecondsAgo = vm::setSecondsAgo,
            onSecondsAgoFinished = vm::persistSecondsAgo,
            onStartDrawing = {
                composeOpen = false
                startDrawing()
            },
            onClose = { composeOpen = false },
            modifier = Modifier.padding(horizontal = 16.dp).navigationBarsPadding().padding(bottom = 20.dp),
        )
    }

    // Mobilization alarm composer — bottom sheet around the own pin.
    if (alarmSheetOpen) ModalBottomSheet(onDismissRequest = { alarmSheetOpen = false }, dragHandle = null, contentWindowInsets = { WindowInsets(0, 0, 0, 0) }) {
        // pinPos is for display only. onSetAlarm re-reads the pin at send time.
        AlarmSheet(
            myPos = pinPos,
            resolvePlace = { p -> geocoder.reverse(p) },
            onSetAlarm = {
                val p = pin?.pos
                if (p != null) {
                    // Sends the pin's current position and source; the sheet closes only after a
                    // send.
                    vm.reportAlarm(p, posSource = pin?.source?.wire)
                    alarmSheetOpen = false
                    scope.launch { snackbar.showSnackbar(snackAlarmSent) }
                } else {
                    // The pin has gone since the sheet opened, so nothing is sent and the sheet
                    // stays open.
                    scope.launch { snackbar.showSnackbar(pinHint) }
                }
            },
            onClose = { alarmSheetOpen = false },
            pin = pin,
            modifier = Modifier.padding(horizontal = 16.dp).navigationBarsPadding().padding(bottom = 20.dp),
        )
    }

    // Tapped alert detail.
    alert?.let { a ->
        ModalBottomSheet(onDismissRequest = vm::dismissAlertDetail, dragHandle = null, contentWindowInsets = { WindowInsets(0, 0, 0, 0) }) {
            // Both the close button and dismissal go through dismissAlertDetail, which should
            // clear selectedAlert so the alert?.let above stops rendering.
            AlertDetailSheet(alert = a, onClose = vm::dismissAlertDetail, modifier = Modifier.padding(horizontal = 16.dp).navigationBarsPadding().padding(bottom = 20.dp))
        }
    }

    // Settings screen — theme, map layers, filters, position and push.
    if (settingsOpen) {
        // Registered only while Settings is composed, so back presses elsewhere keep their default
        // behaviour.
        BackHandler { settingsOpen = false } // Android back closes Settings (in-app, not app exit)
        // Every change goes through the view model; only the position mode, push enabling and the
        // system-settings link add local steps.
        SettingsScreen(themeMode = themeMode, onThemeMode = vm::setThemeMode, layers = layers, onLayers = vm::setLayers,
            minSupport = minSupport, onMinSupport = vm::setMinSupport,
            relaxInZone = relaxInZone, onRelaxInZone = vm::setRelaxInZone,
            inputMode = settings.inputMode, onInputMode = vm::setInputMode,
            positionMode = posMode, onPositionMode = { m -> // request the matching permission when needed
                vm.setPositionMode(m)
                if (m != PositionMode.CITY) {
                    // GPS_COARSE asks for coarse location and GPS_FINE asks for fine; CITY skips
                    // permissions entirely.
                    val perm = if (m == PositionMode.GPS_COARSE) Manifest.permission.ACCESS_COARSE_LOCATION else Manifest.permission.ACCESS_FINE_LOCATION
                    if (hasPermission(ctx, perm)) {
                        // Already granted, so a fix is fetched at once and places the pin in the
                        // new mode.
                        scope.launch { acquireFix(vm, provider, currentFix) }
                    } else {
                        // The answer arrives in settingsPositionPermLauncher, which fetches a fix
                        // only on a grant.
                        settingsPositionPermLauncher.launch(perm)
                    }
                }
            },
            pin = cityPin, onPickCity = vm::setCityPin,
            settings = push, onSearchSettlement = { q -> withContext(Dispatchers.IO) { geocoder.search(q) } },
            onEnablePush = { h -> enablePushWithPermission(h) },
            onPushScope = vm::setPushScope, onDisablePush = vm::disablePush,
            onRevokePermissions = { settingsOpen = false; openAppSettings(ctx) },
            onOpenBot = { openUrl(ctx, botLink("0.9.1", "set")) },
            onOpenChannel = { openUrl(ctx, CHANNEL_URL) }, // Telegram channel
            onContactDeveloper = { openContactMail(ctx) }, // creator mail
            onClose = { settingsOpen = false },
        )
    }

    // Role picker opened from a blocked alarm tap; a role that can alarm continues into the alarm flow.
    if (roleSheetOpen) ModalBottomSheet(onDismissRequest = { roleSheetOpen = false }, dragHandle = null, contentWindowInsets = { WindowInsets(0, 0, 0, 0) }) {
        // The same pager as first-launch onboarding. After a choice, the alarm continuation
        // repeats the alarm button's logic using this composition's posMode and pin.
        OnboardingPager(
            onChoose = { r ->
                roleSheetOpen = false
                vm.chooseRole(r)
                if (r.canAlarm()) {
                    // Permission is checked again at choice time; it may have changed since the
                    // button tap.
                    if (posMode != PositionMode.CITY && hasPermission(ctx, requestedPermission)) {
                        scope.launch {
                            acquireFix(vm, provider, currentFix)
                            if (vm.pin.value != null) { alarmSheetOpen = true; requestFocusSelf() } else positionPromptFor = "alarm"
                        }
                    } else if (pin != null) {
                        alarmSheetOpen = true
                        requestFocusSelf()
                    } else {
                        positionPromptFor = "alarm"
                    }
                }
            },
            modifier = Modifier.padding(horizontal = 16.dp).navigationBarsPadding().padding(bottom = 20.dp),
        )
    }

    // TRACK fully-disclosed rationale when the report button is tapped without the tracking role.
    if (pendingTrackRationale) ModalBottomSheet(onDismissRequest = { pendingTrackRationale = false }, dragHandle = null, contentWindowInsets = { WindowInsets(0, 0, 0, 0) }) {
        // Accepting sets the TRACK role and opens the report form directly, with no further
        // checks.
        RationaleSheet(
            titleRes = R.string.track_title, bodyRes = R.string.track_privacy,
            actionRes = R.string.track_enable,
            onAction = { pendingTrackRationale = false; vm.chooseRole(Role.TRACK); composeOpen = true; requestFocusSelf() },
            onClose = { pendingTrackRationale = false },
            modifier = Modifier.padding(horizontal = 16.dp).navigationBarsPadding().padding(bottom = 20.dp),
        )
    }

    // No resolvable position — ask for GPS or a city. Keyed state, not a regex.
    positionPromptFor?.let { kind ->
        ModalBottomSheet(onDismissRequest = { positionPromptFor = null }, dragHandle = null, contentWindowInsets = { WindowInsets(0, 0, 0, 0) }) {
            // In onGrant, posMode is this composition's value. From CITY,
            // setPositionMode(GPS_FINE) does not change it inside the lambda, so the permission
            // chosen is fine location. A kind of "alarm" goes to the alarm launcher and any other
            // kind to the track launcher. onCity stores the city pin, switches to CITY mode and
            // opens the pending action without waiting for the pin to appear.
            PositionPromptSheet(
                onGrant = {
                    positionPromptFor = null
                    if (posMode == PositionMode.CITY) vm.setPositionMode(PositionMode.GPS_FINE)
                    val perm = if (posMode == PositionMode.GPS_COARSE) Manifest.permission.ACCESS_COARSE_LOCATION else Manifest.permission.ACCESS_FINE_LOCATION
                    if (kind == "alarm") alarmPermLauncher.launch(perm) else trackPermLauncher.launch(perm)
                },
                onSearchSettlement = { q -> withContext(Dispatchers.IO) { geocoder.search(q) } },
                onCity = { city ->
                    positionPromptFor = null
                    vm.setCityPin(city)
                    vm.setPositionMode(PositionMode.CITY)
                    if (kind == "alarm") alarmSheetOpen = true else drawMode = true
                    requestFocusSelf()
                },
                onClose = { positionPromptFor = null },
                modifier = Modifier.padding(horizontal = 16.dp).navigationBarsPadding().padding(bottom = 20.dp),
            )
        }
    }

    // First-launch role choice.
    if (needsOnboarding) OnboardingPager(onChoose = { vm.chooseRole(it) })
}

/** Fetch a single fresh position and place the pin there. False if no fix could be obtained. */
internal suspend fun acquireFix(vm: MainViewModel, provider: LocationProvider, result: MutableState<Fix?>): Boolean {
    // Returns false without touching the pin or the fix state.
    if (vm.positionMode.value == PositionMode.CITY) return false // in CITY mode centring is done by hand, not through GPS
    // A null fix also returns false and leaves every state unchanged.
    val fix = provider.currentFix() ?: return false
    // Stored before the pin moves, so the accuracy circle and the pin reflect the same fix.
    result.value = fix
    vm.onFix(fix.pos)
    // True only after the view model has received the new position.
    return true
}

/** Ask the map to center on the own pin, if there is one. */
internal fun requestFocusSelf(vm: MainViewModel, focusSelf: MutableState<Boolean>) {
    // Takes the state holder explicitly; the same logic as the local helper inside AppScreen.
    if (vm.pin.value != null) focusSelf.value = true
}

/** Start drawing an own track once a position is known; otherwise ask for one. */
internal fun startDrawing(
    scope: CoroutineScope, modePermission: String, vm: MainViewModel, positionMode: State<PositionMode>,
    context: Context, loc: LocationProvider, fix: MutableState<Fix?>, drawMode: MutableState<Boolean>,
    positionPromptFor: MutableState<String>,
) {
    // The same steps as the local startDrawing, with every piece of state passed in as a holder.
    // Here positionPromptFor is non-nullable, so it cannot be cleared to null.
    scope.launch {
        if (positionMode.value != PositionMode.CITY && hasPermission(context, modePermission)) acquireFix(vm, loc, fix)
        if (vm.pin.value != null) drawMode.value = true else positionPromptFor.value = "track"
    }
}

/**
 * Checks the grant at call time; callers check again on each tap, because the user can revoke a
 * permission in system settings at any time.
 */
internal fun hasPermission(context: Context, permission: String): Boolean =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

/** Open this app's system settings page. */
private fun openAppSettings(context: Context) =
    context.startActivity(
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )

/**
 * Blank notes fall back to a default body. Dismiss sits left of download, and both actions are
 * left to the caller.
 */
@Composable private fun UpdateBanner(notes: String, onDownload: () -> Unit, onDismiss: () -> Unit, modifier: Modifier = Modifier) {
    Surface(modifier = modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.secondaryContainer, contentColor = MaterialTheme.colorScheme.onSecondaryContainer, tonalElevation = 3.dp) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
            Text(stringResource(R.string.update_available), style = MaterialTheme.typography.titleSmall)
            Text(notes.ifBlank { stringResource(R.string.update_body_default) }, style = MaterialTheme.typography.bodySmall)
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.update_dismiss)) }
                Button(onClick = onDownload) { Text(stringResource(R.string.update_download)) }
            }
        }
    }
}

/** What's-new banner for [versionName]: the text button dismisses; "details" opens the channel.
 *  Non-blocking, top-aligned, like [UpdateBanner]. */
@Composable private fun WhatsNewBanner(versionName: String, onDetails: () -> Unit, onDismiss: () -> Unit, modifier: Modifier = Modifier) {
    // The same layout as UpdateBanner; versionName is formatted into the title string resource.
    Surface(modifier = modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.secondaryContainer, contentColor = MaterialTheme.colorScheme.onSecondaryContainer, tonalElevation = 3.dp) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
            Text(stringResource(R.string.whats_new_title, versionName), style = MaterialTheme.typography.titleSmall)
            Text(stringResource(R.string.whats_new_body), style = MaterialTheme.typography.bodySmall)
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.update_dismiss_ok)) } // ✓
                Button(onClick = onDetails) { Text(stringResource(R.string.whats_new_details)) }
            }
        }
    }
}

/**
 * NEW_TASK lets a non-activity context start the viewer as well.
 */
private fun openUrl(context: Context, url: String) {
    // Fail soft: a device without a matching handler must not crash the app.
    try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    catch (e: ActivityNotFoundException) { /* no handler — ignore, app stays up */ }
}

/** Open the mail app to contact the creator (`mailto:` on [R.string.contact_email]) — no Activity result expected. */
private fun openContactMail(context: Context) {
    // ACTION_SENDTO with a mailto URI reaches only apps that handle that scheme; the address comes
    // from a string resource.
    try { context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:${context.getString(R.string.contact_email)}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    catch (e: ActivityNotFoundException) { /* no mail handler — ignore, app stays up */ }
}
