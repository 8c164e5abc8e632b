package com.example.uavd.map

import android.graphics.PointF
import android.widget.Toast
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.uavd.R
import com.example.uavd.data.AlertDto
import com.example.uavd.data.CrowdAlarmDto
import com.example.uavd.data.Geocoder
import com.example.uavd.data.MapConfig
import com.example.uavd.data.TrackDto
import com.example.uavd.data.WaveDto
import com.example.uavd.geo.LatLng
import com.example.uavd.ui.SettlementSearchBar
import com.example.uavd.ui.theme.StatusBadBright
import com.example.uavd.ui.theme.StatusOkBright
import com.example.uavd.ui.theme.overlayContainerColor
import com.example.uavd.ui.theme.overlayContentColor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng as MlLatLng
import org.maplibre.android.maps.MapView

@Composable
fun MapScreen(
    tracks: List<TrackDto>,                       // drawn on the map
    bearingMode: Boolean,                         // bearing entry is active
    onBearing: (LatLng, Double) -> Unit,          // observer + azimuth in degrees
    online: Boolean = true,                       // colour of the status dot on the round button
    onTap: () -> Unit = {},                       // long press on the round button beside the search bar
    alerts: List<AlertDto> = emptyList(),
    crowdAlarms: List<CrowdAlarmDto> = emptyList(),
    waves: List<WaveDto> = emptyList(),
    myPos: LatLng? = null,                        // own GPS position
    accuracy: Float? = null,                      // GPS accuracy
    showLabels: Boolean = false,
    mode: InputMode = InputMode.FROM_LOCATION,    // how a dragged arrow becomes a bearing
    showHud: Boolean = false,                     // debug HUD
    hudTracks: List<TrackDto> = tracks,           // tracks listed in the debug HUD
    supportLevel: Int = 1,                        // support filter level used by the HUD
    config: MapConfig = MapConfig(),
    showTracks: Boolean = true,                   // overlay toggles
    showAlerts: Boolean = true,
    showWaves: Boolean = true,
    showCrowd: Boolean = true,
    onLongPress: () -> Unit = {},                 // tap on the round button; also runs on a notice tap
    onExitBearing: () -> Unit = {},               // leaves bearing mode
    focusSelfSource: suspend () -> LatLng? = { null },  // position sources for the locate button
    focusFixSource: suspend () -> LatLng? = { null },
    notice: MobilizationNotice? = null,
    onNoticeTap: () -> Unit = {},                 // runs on a notice tap and on its dismiss
    onSearch: (String) -> Unit = {},              // alert hit by a map tap
    focusAlert: AlertDto? = null,                 // camera focuses this alert once
    onFocusConsumed: () -> Unit = {},
    focusSelf: Boolean = false,                   // camera focuses the own position once
    onFocusSelfConsumed: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val ctx = LocalContext.current
    val arrow = remember { ArrowState() }
    val refs = remember { MapRefs() }
    val didCenter = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Regions are loaded off the main thread once.
    val regions = remember { mutableStateOf<List<Region>?>(null) }
    LaunchedEffect(Unit) {
        // Loaded only once per composition. renderNow gets the state holder rather than the list,
        // so renders after loading finishes see the regions, while earlier renders see null.
        regions.value = withContext(Dispatchers.IO) { loadRegions(ctx) }
    }

    // Screen point -> geographic position; (0, 0) while the map is not ready.
    val toLatLng: (Offset) -> LatLng = { offset ->
        val m = refs.map
        if (m == null) {
            // Placeholder only: the drag callback below drops the gesture while refs.map is null,
            // so this point never becomes a bearing.
            LatLng(0.0, 0.0)
        } else {
            val p = m.projection.fromScreenLocation(PointF(offset.x, offset.y))
            LatLng(p.latitude, p.longitude)
        }
    }

    // 56 dp in physical pixels; renderNow takes it as a screen-space size, so it follows the
    // device density.
    val fabPx = ctx.resources.displayMetrics.density * 56f
    // Tap tolerance for alert hits, converted to metres at the tap latitude below. Example:
    // density 2.625 gives 84 px; at 10 m/px that is 840 m.
    val barPx = ctx.resources.displayMetrics.density * 32f   // tap tolerance for alert hits

    // Focus the camera on the requested alert, then report it consumed.
    LaunchedEffect(focusAlert, refs.map) {
        val m = refs.map ?: return@LaunchedEffect
        focusAlert?.let { a ->
            m.animateCamera(
                CameraUpdateFactory.newLatLngZoom(MlLatLng(a.lat, a.lon), 7.5)
            )
            // Consumed right after the animation starts, not when it ends, so the caller can clear
            // focusAlert without waiting for the camera.
            onFocusConsumed()
        }
    }

    // Focus the camera on the own position once when requested.
    LaunchedEffect(focusSelf, refs.map) {
        val m = refs.map ?: return@LaunchedEffect
        // Nothing is consumed until the map exists, so a request made before the map is ready is
        // kept.
        if (!focusSelf) return@LaunchedEffect
        myPos?.let { p ->
            m.animateCamera(
                CameraUpdateFactory.newLatLngZoom(MlLatLng(p.lat, p.lng), 10.2))
        }
        // Consumed even when there is no own position, so a request without a fix is dropped and
        // does not wait for one.
        onFocusSelfConsumed()
    }

    // Centre on the first GPS fix.
    LaunchedEffect(myPos, refs.map) {
        val m = refs.map ?: return@LaunchedEffect
        val p = myPos ?: return@LaunchedEffect
        // Centres only once for the life of this composition. The flag is set only after both the
        // map and a fix exist, so a late map or a late first fix still gets centred.
        if (!didCenter.value) {
            didCenter.value = true
            m.animateCamera(CameraUpdateFactory.newLatLngZoom(MlLatLng(p.lat, p.lng), 11.0))
        }
    }

    Box(modifier = modifier.fillMaxSize()) {
        AndroidView(factory = { c ->
            MapLibre.getInstance(c)
            MapView(c).apply {
                // Only onCreate is forwarded here; MapView receives no other lifecycle calls in
                // this file.
                onCreate(null)
                getMapAsync { m ->
                    // Map ready: keep it in refs and draw the overlays.
                    refs.map = m
                    // First draw as soon as the map exists. It uses the values captured when the
                    // view was created; later changes reach the map through the update block.
                    renderNow(refs, config, alerts, crowdAlarms, waves, showTracks, showWaves, regions, showCrowd, tracks, myPos, fabPx, showAlerts, showLabels, bearingMode, mode)
                }
            }
        }, modifier = Modifier.fillMaxSize(),
           update = { _ ->
               refs.rerender = {
                   renderNow(refs, config, alerts, crowdAlarms, waves, showTracks, showWaves, regions, showCrowd, tracks, myPos, fabPx, showAlerts, showLabels, bearingMode, mode)
               }
               // Map tap: ignored in bearing mode, else hit-test the alerts.
               refs.onMapTap = onTap@{ ll ->
                   if (bearingMode) return@onTap false
                   val map = refs.map ?: return@onTap false
                   // Above config.zoomSplit the hit test runs in its zoomed-in form; at or below,
                   // the other form is used.
                   val zoomed = map.cameraPosition.zoom >= config.zoomSplit
                   val mpp = map.projection.getMetersPerPixelAtLatitude(ll.latitude)
                   val hit = hitTestAlerts(alerts, ll.latitude, ll.longitude, zoomed,
                       config.oblastRadiusM, showWaves, mpp * barPx)
                   // The lambda's value reports whether the tap was consumed: true only when an
                   // alert was hit and onSearch ran.
                   if (hit != null) onSearch(hit); hit != null
               }
               renderNow(refs, config, alerts, crowdAlarms, waves, showTracks, showWaves, regions, showCrowd, tracks, myPos, fabPx, showAlerts, showLabels, bearingMode, mode)
           })

        // Debug HUD: GPS summary, then one line per track; tracks the support
        // filter hides are marked with ⊘ and greyed.
        if (showHud) {
            // The HUD is capped at 320 x 260 dp and scrolls, so a long track list cannot cover the
            // map.
            Column(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .statusBarsPadding()
                    .padding(top = 64.dp)
                    .padding(12.dp)
                    .widthIn(max = 320.dp)
                    .heightIn(max = 260.dp)
                    .background(Color(0xCCFFFFFF))
                    .verticalScroll(rememberScrollState())
                    .padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(gpsSummary(myPos, accuracy), color = Color.Black)
                Text(tracksHeader(hudTracks.size), color = Color.Black)
                for (t in hudTracks) {
                    val pass = passesSupportFilter(t, supportLevel)
                    // Tracks hidden by the support filter still appear in the HUD, marked with ⊘
                    // and greyed, so the list always shows all of hudTracks.
                    val line = trackSummary(t).let { if (pass) it else "⊘ $it" }
                    Text(line, color = if (pass) Color.Black else Color.Gray)
                }
            }
        }
        // Bearing mode: drag an arrow on the map; release adds the bearing.
        if (bearingMode) {
            Box(
                modifier = Modifier.fillMaxSize().arrowDrag(arrow, toLatLng) { from, to, _ ->
                    if (refs.map != null) {
                        // A null result means the drag could not become a bearing in this mode.
                        // The toast tells the user to get a fix when there is none, and otherwise
                        // that the point is too far.
                        val input = resolveBearingInput(mode, from, to, myPos)
                        if (input != null) {
                            // Reached only while the map exists, because the drag positions come
                            // from toLatLng.
                            onBearing(input.observer, input.azimuthDeg)
                        } else {
                            Toast.makeText(
                                ctx,
                                ctx.getString(if (myPos != null) R.string.toast_free_too_far else R.string.toast_need_fix),
                                Toast.LENGTH_SHORT,
                            ).show()
                        }
                    }
                },
            ) {
                Canvas(Modifier.fillMaxSize()) {
                    drawBearingArrow(mode, myPos, refs, arrow)
                }
            }
        }

        val containerColor = overlayContainerColor()
        val contentColor = overlayContentColor()

        // Zoom in/out, locate and north reset (right).
        Column(
            modifier = Modifier.align(Alignment.CenterEnd).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            SmallFloatingActionButton(
                onClick = { refs.map?.animateCamera(CameraUpdateFactory.zoomIn()) },
                shape = CircleShape,
                containerColor = containerColor,
                contentColor = contentColor,
            ) { ZoomInIcon() }
            SmallFloatingActionButton(
                onClick = { refs.map?.animateCamera(CameraUpdateFactory.zoomOut()) },
                shape = CircleShape,
                containerColor = containerColor,
                contentColor = contentColor,
            ) { ZoomOutIcon() }
            // Locate: centre on the own position.
            SmallFloatingActionButton(
                onClick = {
                    scope.launch {
                        // Falls back in order: current position, then focusSelfSource, then
                        // focusFixSource. Because the elvis chain stops early, a source is queried
                        // only when every earlier one gave null.
                        val p = myPos ?: focusSelfSource() ?: focusFixSource()
                        // With no position from any source the button does nothing.
                        if (p != null) {
                            refs.map?.animateCamera(
                                CameraUpdateFactory.newLatLngZoom(
                                    MlLatLng(p.lat, p.lng), 12.0))
                        }
                    }
                },
                shape = CircleShape,
                containerColor = containerColor,
                contentColor = contentColor,
            ) { LocateIcon() }
            // Reset bearing to north and tilt to flat.
            SmallFloatingActionButton(
                onClick = {
                    refs.map?.let { m ->
                        m.animateCamera(CameraUpdateFactory.newCameraPosition(
                            CameraPosition.Builder(m.cameraPosition)
                                .bearing(0.0).tilt(0.0).build()))
                    }
                },
                shape = CircleShape,
                containerColor = containerColor,
                contentColor = contentColor,
            ) { NorthIcon() }
        }

        // Exit bearing mode (top-right).
        if (bearingMode) {
            // Shown only in bearing mode, when the search row is hidden, so the two never share
            // the top of the screen.
            SmallFloatingActionButton(
                onClick = onExitBearing,
                modifier = Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(12.dp),
                shape = CircleShape,
                containerColor = containerColor,
                contentColor = contentColor,
            ) { BackIcon() }
        }

        // Settlement search and the round button with the online status dot.
        if (!bearingMode) {
            // Remembered inside the !bearingMode branch, so each exit from bearing mode creates a
            // new Geocoder.
            val geocoder = remember { Geocoder() }
            Row(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal))
                    .padding(12.dp)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SettlementSearchBar(
                    { query -> withContext(Dispatchers.IO) { geocoder.search(query) } },
                    { hit ->
                        refs.map?.animateCamera(
                            CameraUpdateFactory.newLatLngZoom(MlLatLng(hit.pos.lat, hit.pos.lng), 12.0))
                    },
                    Modifier.weight(1f).padding(top = 4.dp),
                )
                Box(Modifier.size(40.dp)) {
                    Surface(
                        modifier = Modifier.fillMaxSize().combinedClickable(onLongClick = onTap, onClick = onLongPress),
                        shape = CircleShape,
                        color = containerColor,
                        contentColor = contentColor,
                        shadowElevation = 6.dp,
                    ) { MenuIcon() }
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .size(12.dp)
                            .background(Color.Transparent, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The dot's colour follows only online; the 12 dp transparent box just
                        // places the 6 dp dot in the corner.
                        Box(
                            Modifier
                                .size(6.dp)
                                .clip(CircleShape)
                                .background(if (online) StatusOkBright else StatusBadBright)
                        )
                    }
                }
            }
        }

        // Mobilization banner card (hidden in bearing mode).
        if (!bearingMode && notice != null) {
            // A notice tap runs onLongPress before onNoticeTap; dismiss runs only onNoticeTap.
            MobilizationCard(
                notice = notice,
                onTap = {
                    onLongPress()
                    onNoticeTap()
                },
                onDismiss = onNoticeTap,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal))
                    .padding(horizontal = 12.dp)
                    .padding(top = 76.dp)
                    .fillMaxWidth(),
            )
        }
    }
}

/** Banner for a mobilization notice. */
@Composable
private fun MobilizationCard(
    notice: MobilizationNotice,
    onTap: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The whole card reacts to taps only when count > 1. With a single notice the counter box
    // dismisses it instead, so the two tap targets never exist together.
    Surface(
        modifier = modifier.then(if (notice.count > 1) Modifier.clickable(onClick = onTap) else Modifier),
        shape = RoundedCornerShape(MapTokens.MobCardCorner),
        color = overlayContainerColor(),
    ) {
        Row(Modifier.padding(horizontal = MapTokens.MobCardPadH, vertical = MapTokens.MobCardPadV)) {
            // Counter
            Box(
                modifier = Modifier.size(width = 36.dp, height = 26.dp)
                    .then(
                        if (notice.count == 1)
                            Modifier.clickable(onClick = onDismiss)
                        else Modifier),
                contentAlignment = Alignment.Center,
            ) {
                // The counter is one line and clipped to the 36 dp box, so a very large count
                // loses digits instead of wrapping.
                Text(
                    text = "${notice.count}",
                    style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center, maxLines = 1, overflow = TextOverflow.Clip,
                )
            }
            Spacer(Modifier.width(MapTokens.MobCardGap))
            Column {
                Text(
                    notice.stationName, style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(MapTokens.MobCardMinPadH))
                Text(
                    notice.mobTypes, style = MaterialTheme.typography.bodySmall,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
