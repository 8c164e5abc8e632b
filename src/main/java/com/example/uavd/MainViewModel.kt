/*
 * Holds the map screen's state and connects it to the network and to persisted settings. Server
 * snapshots arrive over the WebSocket client into raw track, alert, crowd-alarm and wave lists,
 * and these are filtered into the visible flows the UI observes. On init, saved preferences and
 * position pins are loaded from SettingsStore, the device token is restored or registered, and the
 * offline queues are then flushed. Setters update in-memory state at once and persist in a
 * launched coroutine. Observations and alarms are enqueued first and then sent, with one
 * re-registration and one retry when the token is rejected.
 */
package com.example.uavd

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.uavd.data.AlarmReportDto
import com.example.uavd.data.AlertDto
import com.example.uavd.data.Api
import com.example.uavd.data.AuthStore
import com.example.uavd.data.CrowdAlarmDto
import com.example.uavd.data.LayerVisibility
import com.example.uavd.data.MapConfig
import com.example.uavd.data.ObservationDto
import com.example.uavd.data.OfflineQueue
import com.example.uavd.data.PostResult
import com.example.uavd.data.PushSettings
import com.example.uavd.data.ReportSettings
import com.example.uavd.data.Role
import com.example.uavd.data.SettingsStore
import com.example.uavd.data.SettlementHit
import com.example.uavd.data.ThemeMode
import com.example.uavd.data.TrackDto
import com.example.uavd.data.VersionInfo
import com.example.uavd.data.WaveDto
import com.example.uavd.data.WsClient
import com.example.uavd.data.isAlertActive
import com.example.uavd.data.isCrowdAlarmActive
import com.example.uavd.data.isWaveActive
import com.example.uavd.geo.LatLng
import com.example.uavd.location.PositionMode
import com.example.uavd.location.PositionPin
import com.example.uavd.location.effectivePin
import com.example.uavd.location.pinFromCity
import com.example.uavd.location.pinFromFix
import com.example.uavd.map.InputMode
import com.example.uavd.map.MobilizationNotice
import com.example.uavd.map.passesSupportFilter
import com.example.uavd.map.zoneCovers
import com.example.uavd.push.PushSync
import com.example.uavd.ui.UavType
import com.example.uavd.ui.whatsNewEligible
import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/**
 * The socket is opened only by start() and closed in onCleared(), so a caller must invoke start()
 * before any snapshot can arrive.
 */
class MainViewModel(app: Application) : AndroidViewModel(app) {

    // Токен устройства; null, пока не получен.
    @Volatile private var token: String? = null
    /**
     * A single client serves registration, posting, the version check and the re-registration done
     * by send, sendAlarm and reauth.
     */
    private val api = Api(Config.API_URL)
    // Офлайн-очереди засечек и тревог: уходят на бэкенд при появлении сети.
    private val queue = OfflineQueue<ObservationDto>()
    /**
     * Alarms have a queue separate from observations, so a failing alarm post does not hold back
     * observations, and the reverse.
     */
    private val alarmQueue = OfflineQueue<AlarmReportDto>()

    // WS отдаёт снимки live-state; при отказе в авторизации — перерегистрация.
    private val ws = WsClient(Config.WS_URL, tokenProvider = { token }, onUnauthorized = { reauth() },
        onSnapshot = { snap ->
            _tracks.value = snap.tracks
            _alerts.value = snap.alerts
            _crowdAlarms.value = snap.crowdAlarms
            _waves.value = snap.waves
        },
    )
    /**
     * Every setter below writes through this store, and init reads each value back from it.
     */
    private val settings = SettingsStore(app)
    private val auth = AuthStore(app)

    // Live-state с сервера. До первого снимка — пусто.
    private val _tracks = MutableStateFlow<List<TrackDto>>(emptyList())
    /**
     * The unfiltered snapshot list, replaced wholesale by each WebSocket snapshot.
     */
    val tracks: StateFlow<List<TrackDto>> = _tracks
    // Мин. количество засечек для показа трека (дефолт 1).
    private val _minSupport = MutableStateFlow(1)
    val minSupport: StateFlow<Int> = _minSupport
    private val _relaxInZone = MutableStateFlow(false)
    val relaxInZone: StateFlow<Boolean> = _relaxInZone
    /**
     * A track assigned to this device always passes, whatever the threshold. Any other track must
     * pass passesSupportFilter. For example, with min 3, an unassigned track is kept only if that
     * filter accepts it under the current relax-in-zone flag.
     */
    val visibleTracks: StateFlow<List<TrackDto>> =
        combine(_tracks, _minSupport, _relaxInZone) { t, min, rz ->
            t.filter { it.assignedToMe || passesSupportFilter(it, min, rz) }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val _alerts = MutableStateFlow<List<AlertDto>>(emptyList())
    // Тикер истечения: пока WS держит те же списки, fresh-фильтры ниже пересчитываются по тику.
    private val expiryTick: Flow<Unit> = flow { while (true) { emit(Unit); delay(60_000) } }
    /**
     * expiryTick emits at once and then every 60 seconds. The filter is therefore re-run against
     * Instant.now(), so an alert that expires drops out within about a minute even if no new
     * snapshot arrives.
     */
    val visibleAlerts: StateFlow<List<AlertDto>> =
        combine(_alerts, expiryTick) { a, _ -> a.filter { isAlertActive(it, Instant.now()) } }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    private val _crowdAlarms = MutableStateFlow<List<CrowdAlarmDto>>(emptyList())
    /**
     * Same minute-tick expiry as visibleAlerts, using the crowd-alarm activity check.
     */
    val visibleCrowdAlarms: StateFlow<List<CrowdAlarmDto>> =
        combine(_crowdAlarms, expiryTick) { list, _ -> list.filter { isCrowdAlarmActive(it, Instant.now()) } }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    private val _waves = MutableStateFlow<List<WaveDto>>(emptyList())
    /**
     * Same minute-tick expiry, applied to waves.
     */
    val visibleWaves: StateFlow<List<WaveDto>> =
        combine(_waves, expiryTick) { list, _ -> list.filter { isWaveActive(it, Instant.now()) } }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // Источник позиции и pin (GPS или поселение); хранение — SettingsStore.
    private val _positionMode = MutableStateFlow(PositionMode.GPS_FINE)
    val positionMode: StateFlow<PositionMode> = _positionMode
    private val _gpsPin = MutableStateFlow<PositionPin?>(null)
    private val _cityPin = MutableStateFlow<PositionPin?>(null)
    val cityPin: StateFlow<PositionPin?> = _cityPin
    /**
     * effectivePin chooses between the GPS pin and the settlement pin according to the mode. The
     * result starts as null until one of them is known.
     */
    val pin: StateFlow<PositionPin?> = combine(_positionMode, _gpsPin, _cityPin) { mode, gps, city ->
        effectivePin(mode, gps, city)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    // Уже показанные в сессии алёрты (дедуп по id).
    internal val notifiedIds = mutableSetOf<String>()
    /**
     * Holds only the latest notice. A newer match overwrites it, and dismissNotice clears it.
     */
    internal val _notice = MutableStateFlow<MobilizationNotice?>(null)
    val notice: StateFlow<MobilizationNotice?> = _notice
    // Выбранный алёрт берётся из visibleAlerts; null — ничего не выбрано.
    private val _selectedAlertId = MutableStateFlow<String?>(null)
    /**
     * Resolved against visibleAlerts, not the raw list. If the chosen alert expires or leaves the
     * snapshot, this turns null while the stored id remains.
     */
    val selectedAlert: StateFlow<AlertDto?> =
        combine(_selectedAlertId, visibleAlerts) { id, alerts -> id?.let { a -> alerts.firstOrNull { it.id == a } } }
            .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    // Фокус карты от тапа по пушу; карта снимает его через consumeFocus().
    private val _pendingFocusId = MutableStateFlow<String?>(null)
    /**
     * Sets both the map focus and the selected card to the same id. Each resolves to null until
     * that alert appears in visibleAlerts.
     */
    fun focusAlertFromPush(id: String) {
        _pendingFocusId.value = id
        _selectedAlertId.value = id   // карточка открывается вместе с фокусом
    }
    /**
     * The map calls this once it has moved, so the same focus is not applied again on
     * recomposition.
     */
    fun consumeFocus() { _pendingFocusId.value = null }

    /**
     * Like selectedAlert, this stays null for an id that is not, or not yet, in visibleAlerts.
     */
    val focusAlert: StateFlow<AlertDto?> =
        combine(_pendingFocusId, visibleAlerts) { id, alerts -> id?.let { f -> alerts.firstOrNull { it.id == f } } }
            .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val isConnected: StateFlow<Boolean> = ws.connected

    val mapConfig = MapConfig()

    // Настройки засечки: дефолты, затем значения из SettingsStore на init.
    private val _report = MutableStateFlow(ReportSettings())
    /**
     * Holds UAV type, input mode and seconds-ago together. The individual setters below change one
     * field each with copy.
     */
    val reportSettings: StateFlow<ReportSettings> = _report

    // Онбординг: needsOnboarding взводится, если роль ещё не сохранена.
    private val _role = MutableStateFlow(Role.VIEWER)
    val role: StateFlow<Role> = _role
    /**
     * Starts false, so no onboarding appears until loadRole has finished and returned null.
     */
    private val _needsOnboarding = MutableStateFlow(false)
    val needsOnboarding: StateFlow<Boolean> = _needsOnboarding

    private val _themeMode = MutableStateFlow(ThemeMode.SYSTEM)
    val themeMode: StateFlow<ThemeMode> = _themeMode

    private val _layers = MutableStateFlow(LayerVisibility())
    val layers: StateFlow<LayerVisibility> = _layers

    // Доступное обновление; уже отклонённая версия не показывается.
    private val _updateAvailable = MutableStateFlow<VersionInfo?>(null)
    /**
     * Stays null when the version request fails or the offered version is not newer than both
     * thresholds checked in init.
     */
    val updateAvailable: StateFlow<VersionInfo?> = _updateAvailable

    // Настройки оповещений; null = выключены.
    private val _push = MutableStateFlow<PushSettings?>(null)
    /**
     * The notice collector ignores everything while this is null.
     */
    val push: StateFlow<PushSettings?> = _push

    /**
     * whatsNew is true only when this is set and there is neither an update banner nor a notice.
     * For example, pending true with a notice showing gives false until that notice is dismissed.
     */
    private val _whatsNewPending = MutableStateFlow(false)
    // «Что нового» показывается, только когда нет баннера обновления и уведомления.
    val whatsNew: StateFlow<Boolean> =
        combine(_whatsNewPending, _updateAvailable, _notice) { pending, upd, n ->
            pending && upd == null && n == null
        }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /**
     * Each load runs in its own coroutine, so their completion order is not fixed and the defaults
     * above are visible until each one finishes.
     */
    init {
        viewModelScope.launch { _report.value = settings.load() }
        viewModelScope.launch { _minSupport.value = settings.loadMinSupport() }
        viewModelScope.launch { _relaxInZone.value = settings.loadRelaxInZone() }
        viewModelScope.launch { _themeMode.value = settings.loadThemeMode() }
        viewModelScope.launch { _layers.value = settings.loadLayers() }
        viewModelScope.launch { _push.value = settings.loadPush() }
        viewModelScope.launch {
            val onboarded = settings.loadRole()
            // Роль не сохранена → первый запуск: показываем онбординг.
            onboarded?.let { _role.value = it } ?: run { _needsOnboarding.value = true }
            // Если шторка не положена, версия сразу отмечается как просмотренная.
            val seenVC = settings.loadWhatsNewSeen()
            // If the sheet is eligible, it is marked pending and the seen value is written later,
            // by dismissWhatsNew. Otherwise 9 is stored at once, unless it is already stored, so
            // an ineligible launch does not offer the sheet later.
            if (whatsNewEligible(seenVC, 9, onboarded != null)) {
                _whatsNewPending.value = true
            } else if (seenVC != 9) {
                settings.setWhatsNewSeen(9)
            }
        }
        viewModelScope.launch { _positionMode.value = settings.loadPositionMode() }
        // Диск подставляется только поверх null, чтобы не затереть уже пришедший свежий фикс.
        viewModelScope.launch { settings.loadGpsPin()?.let { disk -> _gpsPin.update { it ?: disk } } }
        // Uses the same rule as the GPS pin. A city chosen before the disk read finishes is not
        // overwritten by the older saved pin.
        viewModelScope.launch { settings.loadCityPin()?.let { disk -> _cityPin.update { it ?: disk } } }
        // Уведомление об алёрте в районе pin; каждый id показывается один раз за сессию.
        viewModelScope.launch {
            // Re-evaluates whenever the visible alerts, the effective pin or the push settings
            // change.
            combine(visibleAlerts, pin, _push) { a, p, sub -> Triple(a, p, sub) }.collect { (a, p, sub) ->
                if (p == null || sub == null) return@collect
                // At most one notice is raised per emission. A second uncovered alert waits for a
                // later emission of any of the three flows.
                val match = a.firstOrNull { it.id !in notifiedIds && zoneCovers(p.pos, it) } ?: return@collect
                // The id is recorded before the notice is published, so a later emission does not
                // show the same alert again.
                notifiedIds.add(match.id)
                _notice.value = MobilizationNotice(match.id, match.kind, LatLng(match.lat, match.lon), match.uavType)
            }
        }
        // Токен из стора, иначе регистрация устройства; затем досылка очередей.
        viewModelScope.launch(Dispatchers.IO) {
            // A stored token is reused. Only when none exists is the device registered, and the
            // new token is saved.
            var t = auth.token()
            if (t == null) {
                t = api.register()
                if (t != null) auth.setToken(t)
            }
            token = t
            // Without a token the queues are left as they are.
            if (t == null) return@launch
            // The observation queue is flushed before the alarm queue, one after the other on the
            // IO dispatcher.
            queue.flush { o -> send(o) }
            alarmQueue.flush { rep -> sendAlarm(rep) }
        }
        // Проверка обновления в фоне; без ответа ничего не показываем.
        viewModelScope.launch(Dispatchers.IO) {
            val info = api.latestVersion() ?: return@launch
            val dismissed = settings.loadDismissedUpdate()
            // Both thresholds must be exceeded. For example, versionCode 12 with dismissed 11
            // shows the banner, while dismissed 12 hides it.
            if (info.versionCode > 9 && info.versionCode > dismissed) _updateAvailable.value = info
        }
    }

    // Не больше одной перерегистрации одновременно.
    private val reauthInFlight = AtomicBoolean(false)

    /**
     * The fix is published before the disk write, so the effective pin updates even if persisting
     * is slow.
     */
    fun onFix(pos: LatLng) {
        val fix = pinFromFix(pos, System.currentTimeMillis())
        _gpsPin.value = fix
        viewModelScope.launch { settings.setGpsPin(fix) }
    }

    /**
     * Builds a pin from the settlement's position and name, timestamped now, then stores it in
     * memory and on disk.
     */
    fun setCityPin(hit: SettlementHit) {
        val pin = pinFromCity(hit.pos, hit.name, System.currentTimeMillis())
        _cityPin.value = pin
        viewModelScope.launch { settings.setCityPin(pin) }
    }

    /**
     * Switching the mode only changes which stored pin effectivePin picks. Neither pin is cleared.
     */
    fun setPositionMode(mode: PositionMode) {
        _positionMode.value = mode
        viewModelScope.launch { settings.setPositionMode(mode) }
    }

    fun dismissNotice() { _notice.value = null }
    fun selectAlert(id: String) { _selectedAlertId.value = id }
    fun dismissAlertDetail() { _selectedAlertId.value = null }

    /**
     * State changes immediately. On IO, the settings are saved first and only then synced, so the
     * sync reads the new subscription.
     */
    fun enablePush(hit: SettlementHit, scope: String = PushSettings.SCOPE_OBLAST) {
        val sub = PushSettings(hit.name, hit.pos.lat, hit.pos.lng, scope)
        _push.value = sub
        viewModelScope.launch(Dispatchers.IO) {
            settings.setPush(sub)
            PushSync.sync(getApplication())
        }
    }

    /**
     * Does nothing when push is disabled, so a scope alone cannot create a subscription.
     */
    fun setPushScope(scope: String) {
        val cur = _push.value ?: return
        val sub = cur.copy(scope = scope)
        _push.value = sub
        viewModelScope.launch(Dispatchers.IO) {
            settings.setPush(sub)
            PushSync.sync(getApplication())
        }
    }

    /**
     * Clears the state at once, which stops new notices, then removes the stored settings and
     * unsubscribes on IO.
     */
    fun disablePush() {
        _push.value = null
        viewModelScope.launch(Dispatchers.IO) {
            settings.clearPush()
            PushSync.unsubscribe(getApplication())
        }
    }

    /**
     * Writes the same value 9 that init compares against, so the sheet is not offered again.
     */
    fun dismissWhatsNew() {
        _whatsNewPending.value = false
        viewModelScope.launch { settings.setWhatsNewSeen(9) }
    }

    /**
     * Only the versionCode is stored. Init compares against it, so later versions that are higher
     * still appear.
     */
    fun dismissUpdate() {
        val upd = _updateAvailable.value ?: return
        _updateAvailable.value = null
        viewModelScope.launch { settings.setDismissedUpdate(upd.versionCode) }
    }

    // При UNAUTHORIZED — перерегистрация и одна повторная отправка с новым токеном.
    internal suspend fun send(obs: ObservationDto): Boolean {
        // The Boolean result is returned to the queue's flush. OK and FAILED return at once, and
        // only UNAUTHORIZED falls through to re-registration.
        when (api.postObservation(obs, token)) {
            PostResult.OK -> return true
            PostResult.FAILED -> return false
            PostResult.UNAUTHORIZED -> Unit
        }
        // If registration fails, the observation is reported as unsent and the old token is kept.
        // A single retry follows with the fresh token.
        val fresh = api.register() ?: return false
        auth.setToken(fresh)
        token = fresh
        return api.postObservation(obs, token) == PostResult.OK
    }

    internal suspend fun sendAlarm(rep: AlarmReportDto): Boolean {
        // Mirrors send, but uses the alarm endpoint.
        when (api.postAlarm(rep, token)) {
            PostResult.OK -> return true
            PostResult.FAILED -> return false
            PostResult.UNAUTHORIZED -> Unit
        }
        val fresh = api.register() ?: return false
        auth.setToken(fresh)
        token = fresh
        return api.postAlarm(rep, token) == PostResult.OK
    }

    private fun reauth() {
        // compareAndSet lets only the first caller proceed. Concurrent WebSocket rejections return
        // here without starting a second registration.
        if (!reauthInFlight.compareAndSet(false, true)) return  // перерегистрация уже идёт
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // On a null response the current token is kept, and the finally block still clears
                // the flag, so a later rejection can try again.
                val fresh = api.register() ?: return@launch
                auth.setToken(fresh)
                token = fresh
            } finally {
                reauthInFlight.set(false)
            }
        }
    }

    /**
     * Opens the WebSocket. The socket itself reads the token through tokenProvider and calls
     * reauth when it is rejected.
     */
    fun start() { ws.connect() }

    /**
     * Closes the socket when the ViewModel is destroyed. Coroutines in viewModelScope are
     * cancelled by the framework.
     */
    override fun onCleared() { ws.close() }

    /**
     * Replaces only the uavType field of the report settings and persists it.
     */
    fun setUavType(type: UavType) {
        _report.update { it.copy(uavType = type) }
        viewModelScope.launch { settings.setUavType(type) }
    }

    // Запомнить последний выбор режима ввода направления.
    fun setInputMode(mode: InputMode) {
        // Replaces only the inputMode field and persists it.
        _report.update { it.copy(inputMode = mode) }
        viewModelScope.launch { settings.setInputMode(mode) }
    }

    /**
     * Clears the onboarding flag in memory at once. The role is written to disk afterwards.
     */
    fun chooseRole(role: Role) {
        _role.value = role
        _needsOnboarding.value = false
        viewModelScope.launch { settings.setRole(role) }
    }

    /**
     * Changing the threshold immediately re-filters visibleTracks through the combine above.
     */
    fun setMinSupport(minSupport: Int) {
        _minSupport.value = minSupport
        viewModelScope.launch { settings.setMinSupport(minSupport) }
    }

    fun setRelaxInZone(relax: Boolean) {
        _relaxInZone.value = relax
        viewModelScope.launch { settings.setRelaxInZone(relax) }
    }

    fun setThemeMode(mode: ThemeMode) {
        _themeMode.value = mode
        viewModelScope.launch { settings.setThemeMode(mode) }
    }

    // Слои: сразу в состояние и на диск.
    fun setLayers(layers: LayerVisibility) {
        _layers.value = layers
        viewModelScope.launch { settings.setLayers(layers) }
    }

    // Смещение меняется только в памяти; на диск — через persistSecondsAgo().
    fun setSecondsAgo(seconds: Long) {
        // Intended for frequent calls while the value is being adjusted, since it avoids a disk
        // write on each change.
        _report.update { it.copy(secondsAgo = seconds) }
    }

    // Зафиксировать выбор смещения в настройках.
    fun persistSecondsAgo() {
        // Reads secondsAgo when the coroutine runs, so it saves the latest value rather than the
        // one at call time.
        viewModelScope.launch { settings.setSecondsAgo(_report.value.secondsAgo) }
    }

    /**
     * observedAt is the current time shifted back by secondsAgo. For example, 30 gives an ISO-8601
     * instant 30 seconds before now.
     */
    fun submit(observer: LatLng, azimuthDeg: Double, secondsAgo: Long, uavType: String?, posSource: String? = null) {
        val obs = ObservationDto(
            lat = observer.lat,
            lon = observer.lng,
            azimuthDeg = azimuthDeg,
            observedAt = Instant.now().minusSeconds(secondsAgo).toString(),
            uavType = uavType,
            posSource = posSource,
        )
        // The observation is enqueued before any send is tried, so the flush below, or the one in
        // init, can deliver it.
        queue.enqueue(obs)
        viewModelScope.launch(Dispatchers.IO) { queue.flush { o -> send(o) } }
    }

    /** Тревога без азимута: своя отдельная очередь, отправка как у засечек. */
    fun reportAlarm(self: LatLng, kind: String? = null, posSource: String? = null) {
        // Has no azimuth or offset, and observedAt is the moment of the call.
        val rep = AlarmReportDto(
            lat = self.lat,
            lon = self.lng,
            observedAt = Instant.now().toString(),
            posSource = posSource,
            kind = kind,
        )
        // Enqueued first, then flushed on IO through sendAlarm, in the same way as submit.
        alarmQueue.enqueue(rep)
        viewModelScope.launch(Dispatchers.IO) { alarmQueue.flush { r -> sendAlarm(r) } }
    }

}
