/*
 * Keeps one AppState flow for the UI, restores it from SharedPreferences at start, and sends start
 * and stop requests to Engine. Engine.status is the only thing that moves the connection between
 * its phases, and each setter writes its preference before it updates the state. A connect request
 * goes from toggleConnection to connect, then either waits for VPN consent through onVpnPermission
 * or goes straight to startEngine and Engine.start. Changing the node while a tunnel is up stops
 * the engine first, and applyEngine connects to the new node once Off arrives. At start the view
 * model auto-connects if onboarding is finished, and it measures pings when a subscription was
 * saved.
 */
package studio.belromex.uzel

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.service.quicksettings.TileService
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import studio.belromex.uzel.engine.Engine
import studio.belromex.uzel.engine.EngineStatus
import studio.belromex.uzel.engine.ShareLink
import studio.belromex.uzel.model.ConnectionState
import studio.belromex.uzel.model.Node
import studio.belromex.uzel.model.Protocol
import studio.belromex.uzel.model.Selection
import studio.belromex.uzel.model.Subscription
import studio.belromex.uzel.model.ThemeMode
import studio.belromex.uzel.model.Traffic
import studio.belromex.uzel.model.splitApps
import studio.belromex.uzel.tile.UzelTileService
import studio.belromex.uzel.widget.UzelWidget

class AppViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Keys kept here: subscription, selected_node, split_excluded, split_enabled, auto_connect,
     * protocol, theme and onboarding_done; signOut clears them all.
     */
    private val prefs = app.getSharedPreferences("uzel", Context.MODE_PRIVATE)

    /**
     * Every change goes through _state.update or an assignment here, and state is its read-only
     * view.
     */
    private val _state: MutableStateFlow<AppState>
    val state: StateFlow<AppState>

    private var pingJob: Job? = null
    /**
     * Cumulative down and up byte counters from the previous Running status; each new status is
     * compared with these to get the rate.
     */
    private var lastBytes: Pair<Long, Long> = 0L to 0L
    /**
     * Selection waiting to be connected once the engine reports Off; set only by applySelection
     * while On.
     */
    private var reconnectTo: Selection? = null

    init {
        val sub = Subscription.decode(prefs.getString("subscription", null))
        val excluded = prefs.getStringSet("split_excluded", null)
        // With no stored set, the default exclusion flags of splitApps stay as they are; otherwise
        // an app is excluded exactly when its package is in the stored set.
        val apps = if (excluded != null) splitApps.map { it.copy(excluded = excluded.contains(it.pkg)) } else splitApps
        // Missing values default to "Auto" and "System"; a stored name that matches no enum
        // constant makes valueOf throw here.
        val initial = AppState(
            subscription = sub,
            autoConnect = prefs.getBoolean("auto_connect", false),
            splitEnabled = prefs.getBoolean("split_enabled", true),
            apps = apps,
            protocol = Protocol.valueOf(prefs.getString("protocol", "Auto")!!),
            theme = ThemeMode.valueOf(prefs.getString("theme", "System")!!),
            onboardingDone = prefs.getBoolean("onboarding_done", false),
        )
        // Needs the decoded subscription, so it runs on the initial state before the flow exists.
        val restored = restoreSelection(initial)
        _state = MutableStateFlow(initial.copy(selection = restored))
        state = _state.asStateFlow()
        // Publish this instance only after state is assigned, so readers of live never see an
        // uninitialised flow.
        live = this

        // Статус ядра — единственный источник правды о соединении
        viewModelScope.launch {
            // Each engine status runs through applyEngine, which also finishes a pending node
            // switch.
            Engine.status.collect { applyEngine(it) }
        }
        // Тайл и виджет — пассивное зеркало состояния
        viewModelScope.launch {
            // Only a change in connection phase or selected city gets through
            // distinctUntilChanged, so traffic ticks do not refresh the tile and widget.
            _state.map { it.connection to it.selection?.node?.city }
                .distinctUntilChanged()
                .collect { (conn, city) ->
                    TileService.requestListeningState(app, ComponentName(app, UzelTileService::class.java))
                    UzelWidget.refresh(app, conn, city)
                }
        }
        // Автоподключение — только после пройденного онбординга
        if (_state.value.onboardingDone && _state.value.autoConnect) toggleConnection()
        // Подписка живёт между запусками: пинги возвращаются без «Обновить»
        if (_state.value.subscription != null) measurePings()
    }

    /**
     * Returns null when there is no subscription or it has no nodes. A stored node id that is
     * still listed comes back as a pinned choice; an id that is missing or no longer listed gives
     * the first node as an auto choice.
     */
    private fun restoreSelection(s: AppState): Selection? {
        val nodes = s.subscription?.nodes ?: return null
        if (nodes.isEmpty()) return null
        val pinnedId = prefs.getString("selected_node", null)
        val pinned = nodes.find { it.id == pinnedId }
        return if (pinned != null) Selection(pinned, auto = false) else Selection(nodes.first(), auto = true)
    }

    /** Отпускаем ссылку на живой экземпляр, если это он. */
    override fun onCleared() {
        // The identity check keeps an older instance being cleared from erasing a newer live one.
        if (live === this) live = null
    }

    // — статус ядра → состояние UI —

    private fun applyEngine(st: EngineStatus) {
        _state.update { s ->
            when (st.phase) {
                EngineStatus.Phase.Starting -> s.copy(connection = ConnectionState.Connecting, error = null)
                EngineStatus.Phase.Stopping -> s.copy(connection = ConnectionState.Disconnecting)
                EngineStatus.Phase.Running -> {
                    // Byte delta times 8 over one million gives megabits. For example, 1,250,000
                    // new bytes since the last status gives 10.0. The value is per second only if
                    // one status arrives per second, the same cadence sessionSeconds counts by.
                    val down = (st.downBytes - lastBytes.first) * 8f / 1_000_000f   // Мбит/с
                    val up = (st.upBytes - lastBytes.second) * 8f / 1_000_000f
                    lastBytes = st.downBytes to st.upBytes
                    val traffic = Traffic(down, up, st.ping)
                    // Already On means one more tick of the session; otherwise this is the first
                    // Running status, so the session counter restarts and exposure-through-node
                    // data is dropped.
                    if (s.connection == ConnectionState.On) {
                        s.copy(sessionSeconds = s.sessionSeconds + 1, traffic = traffic)
                    } else {
                        // единственный источник правды для On — само ядро, не нажатие
                        s.copy(connection = ConnectionState.On, sessionSeconds = 0, traffic = traffic, error = null, exposureVia = null)
                    }
                }
                // Off clears the session and traffic, and shows whatever error the engine
                // reported, or none.
                EngineStatus.Phase.Off -> s.copy(
                    connection = ConnectionState.Off,
                    sessionSeconds = 0,
                    traffic = Traffic(),
                    error = st.error,
                    exposureVia = null,
                )
            }
        }
        // выбор переключили под живым соединением — переезжаем, когда ядро честно остановилось
        if (st.phase == EngineStatus.Phase.Off) {
            // reconnectTo is cleared before connect, so if that start fails, the next Off does not
            // start the same reconnect again.
            reconnectTo?.let {
                reconnectTo = null
                _state.update { s -> s.copy(selection = it) }
                connect()
            }
        }
    }

    // — соединение —

    fun toggleConnection() {
        // Taps during Connecting or Disconnecting are ignored.
        when (_state.value.connection) {
            ConnectionState.Off -> connect()
            ConnectionState.On -> disconnect()
            else -> {}
        }
    }

    private fun connect() {
        if (_state.value.selection == null) {
            _state.update { it.copy(error = "Сначала добавьте подписку во вкладке «Локации»") }
            return
        }
        // Connecting is shown at once, even while the permission screen is still pending.
        _state.update { it.copy(connection = ConnectionState.Connecting, error = null) }
        // A non-null intent means VPN consent is still needed; the screen launches it and reports
        // back through onVpnPermission.
        val intent = Engine.permissionIntent(getApplication())
        if (intent != null) {
            _state.update { it.copy(vpnIntent = intent) }   // экран спросит разрешение
        } else {
            startEngine()
        }
    }

    /** Активити сообщает, что пользователь дал (или нет) разрешение VPN. */
    fun onVpnPermission(granted: Boolean) {
        // The intent is cleared first so the screen does not launch it again.
        _state.update { it.copy(vpnIntent = null) }
        if (granted) startEngine() else _state.update {
            it.copy(connection = ConnectionState.Off, error = "Без разрешения VPN туннель не поднять")
        }
    }

    private fun startEngine() {
        val s = _state.value
        val node = s.selection?.node ?: return
        // The link is picked for the currently chosen protocol, so a protocol change applies from
        // the next connect on.
        val profile = ShareLink.parse(node.linkFor(s.protocol))
        if (profile == null) {
            // ссылку не разобрать — честно говорим, а не пробуем то, чего нет
            _state.update { it.copy(connection = ConnectionState.Off, error = "Ссылка узла не читается") }
            return
        }
        // Reset so the first Running delta is counted from zero for this session.
        lastBytes = 0L to 0L
        Engine.start(getApplication(), profile)
    }

    /**
     * State is not touched here; Stopping and Off arrive through Engine.status.
     */
    private fun disconnect() {
        Engine.stop(getApplication())   // дальше — через статус ядра
    }

    fun selectNode(node: Node) = applySelection(Selection(node, auto = false))
    /**
     * Does nothing while bestNode is null.
     */
    fun selectAuto() { _state.value.bestNode?.let { applySelection(Selection(it, auto = true)) } }

    private fun applySelection(sel: Selection) {
        val s = _state.value
        // в переходе (подключение/отключение) выбор не применяется и не запоминается
        val transition = s.connection == ConnectionState.Connecting || s.connection == ConnectionState.Disconnecting
        // While a connect or disconnect is in progress, choosing a different node is dropped, even
        // from prefs; choosing the same node again still passes.
        if (transition && s.selection?.node?.id != sel.node.id) return
        // An auto choice writes null, which removes the key, so the next start falls back to the
        // first node.
        prefs.edit().putString("selected_node", if (sel.auto) null else sel.node.id).apply()
        // Off, or the same node, only needs the state swapped; there is no tunnel to move.
        if (s.connection == ConnectionState.Off || s.selection?.node?.id == sel.node.id) {
            _state.update { it.copy(selection = sel) }
            return
        }
        // While On, selection shows the new node at once, and applyEngine connects to it after the
        // engine reports Off.
        if (s.connection == ConnectionState.On) {
            // туннель один, поэтому новый узел вступает так: глушим и поднимаем
            // по новому, когда ядро подтвердит остановку
            reconnectTo = sel
            _state.update { it.copy(selection = sel) }
            Engine.stop(getApplication())
        }
    }

    // — подписка —

    fun addSubscription(raw: String) {
        val url = raw.trim()
        // Only http and https links are accepted, in any letter case; anything else sets subError
        // without a network call.
        if (!url.startsWith("http://", true) && !url.startsWith("https://", true)) {
            _state.update { it.copy(subError = "Нужна ссылка подписки вида https://…") }
            return
        }
        load(url)
    }

    fun refreshSubscription() {
        // Does nothing when no subscription is stored.
        val url = _state.value.subscription?.url ?: return
        load(url)
    }

    private fun load(url: String) {
        // subBusy allows one download at a time; a second call during a download is ignored.
        if (_state.value.subBusy) return
        _state.update { it.copy(subBusy = true, subError = null) }
        viewModelScope.launch {
            // Fetch and parse failures both end in onFailure, and its message is shown when the
            // exception has one.
            runCatching { Subscription.fromProfiles(url, Engine.fetchSubscription(url)) }
                .onSuccess { sub ->
                    prefs.edit().putString("subscription", Subscription.encode(sub)).apply()
                    // The old ping pass is cancelled because its node list is out of date.
                    // Clearing pingTest below lets measurePings start a fresh pass.
                    pingJob?.cancel()
                    _state.update { s ->
                        // A pinned node, or the node of a live tunnel, is kept while it is still listed.
                        val kept = s.selection?.takeIf { !it.auto || s.connection != ConnectionState.Off }
                            ?.let { p -> sub.nodes.find { it.id == p.node.id }?.let { Selection(it, p.auto) } }
                        // With no kept node the first listed node becomes the auto choice, and old
                        // ping results are dropped because they belong to the old list.
                        s.copy(
                            subscription = sub, subBusy = false, subError = null,
                            selection = kept ?: Selection(sub.nodes.first(), auto = true),
                            measured = emptyMap(), pingTest = null,
                        )
                    }
                    measurePings()
                }
                .onFailure { e ->
                    _state.update { it.copy(subBusy = false, subError = e.message ?: "Не получилось скачать подписку") }
                }
        }
    }

    /** Удалить подписку вовсе. */
    fun removeSubscription() {
        // Stops the tunnel first, so the engine does not keep running on a node that is no longer
        // listed.
        if (_state.value.connected) disconnect()
        pingJob?.cancel()
        prefs.edit().remove("subscription").remove("selected_node").apply()
        _state.update { it.copy(subscription = null, subError = null, selection = null, measured = emptyMap(), pingTest = null) }
    }

    fun measurePings() {
        // A non-null pingTest means a pass is running, and only one pass runs at a time.
        if (_state.value.pingTest != null) return
        pingJob = viewModelScope.launch {
            val done = mutableSetOf<String>()
            val nodes = _state.value.subscription?.nodes ?: emptyList()
            for (node in nodes) {
                // The node being tested now and the ones already done are published before each
                // measurement.
                _state.update { it.copy(pingTest = PingTest(node.id, done.toSet())) }
                val link = node.linkFor(_state.value.protocol)
                // An unparsable link gives -1; any result of 0 or less removes the node from
                // measured instead of storing a time.
                val ms = ShareLink.parse(link)?.let { Engine.measureDelay(getApplication(), it) } ?: -1L
                done.add(node.id)
                _state.update { s ->
                    s.copy(measured = if (ms > 0) s.measured + (node.id to ms.toInt()) else s.measured - node.id)
                }
            }
            // After the pass an auto choice moves to the fastest node, but only while
            // disconnected, so a live tunnel is never switched silently. A pinned choice is never
            // moved.
            _state.update { s ->
                val sel = s.selection
                val s2 = s.copy(pingTest = null)
                val best = s2.bestNode
                if (sel?.auto == true && best != null && best.id != sel.node.id && !s.connected)
                    s2.copy(selection = Selection(best, auto = true))
                else s2
            }
        }
    }

    fun checkExposure() {
        if (_state.value.exposureBusy) return
        _state.update { it.copy(exposureBusy = true, exposureError = null) }
        viewModelScope.launch {
            val direct = runCatching { Engine.whoAmI(false) }
            // The check through the node runs only while connected; otherwise viaNode stays null.
            val viaNode = if (_state.value.connected)
                runCatching { Engine.whoAmI(true) } else null

            // A failed lookup keeps the previous value in place instead of clearing it.
            _state.update { s ->
                s.copy(
                    exposureDirect = direct.getOrNull() ?: s.exposureDirect,
                    exposureVia = viaNode?.getOrNull() ?: s.exposureVia,
                    exposureBusy = false,
                    exposureError = when {
                        // The service counts as down when the direct check failed and there is no
                        // successful check through the node. A failure through the node alone gets
                        // its own message; a direct failure with a working check through the node
                        // gives no error.
                        direct.isFailure && (viaNode == null || viaNode.isFailure) ->
                            "Сервис проверки не отвечает"
                        viaNode != null && viaNode.isFailure ->
                            "Через узел проверить не вышло: ${viaNode.exceptionOrNull()?.message ?: "нет ответа"}"
                        else -> null
                    },
                )
            }
        }
    }

    // — онбординг / настройки —

    fun finishOnboarding() {
        prefs.edit().putBoolean("onboarding_done", true).apply()
        _state.update { it.copy(onboardingDone = true) }
    }

    fun setAutoConnect(v: Boolean) {
        prefs.edit().putBoolean("auto_connect", v).apply()
        _state.update { it.copy(autoConnect = v) }
    }

    fun setSplitEnabled(v: Boolean) {
        prefs.edit().putBoolean("split_enabled", v).apply()
        // persistSplit saves the new flag and the excluded set from the updated state.
        _state.update { it.copy(splitEnabled = v).also(::persistSplit) }
    }

    fun toggleApp(pkg: String) {
        _state.update { s ->
            val apps = s.apps.map { if (it.pkg == pkg) it.copy(excluded = !it.excluded) else it }
            s.copy(apps = apps).also(::persistSplit)
        }
    }

    /**
     * Writes the excluded packages and the split flag together, so both are restored as one pair.
     */
    private fun persistSplit(s: AppState) {
        prefs.edit()
            .putStringSet("split_excluded", s.apps.filter { it.excluded }.map { it.pkg }.toSet())
            .putBoolean("split_enabled", s.splitEnabled)
            .apply()
    }

    fun setProtocol(p: Protocol) {
        prefs.edit().putString("protocol", p.name).apply()
        _state.update { it.copy(protocol = p) }
    }

    fun setTheme(m: ThemeMode) {
        prefs.edit().putString("theme", m.name).apply()
        _state.update { it.copy(theme = m) }
    }

    /** Выйти из аккаунта: глушим туннель, сбрасываем весь сохранённый след — вход снова с чистого листа. */
    fun signOut() {
        if (_state.value.connected) disconnect()
        pingJob?.cancel()
        // Clearing every key also forgets onboarding and the protocol and theme choices, so the
        // next start is a first start.
        prefs.edit().clear().apply()
        _state.value = AppState()
    }

    /**
     * live is set in init and cleared in onCleared, and Volatile makes it readable from other
     * threads. formatSpeed shows 12.6 as "13" and 3.14 as "3,1", since the Russian locale uses a
     * comma.
     */
    companion object {
        /** Текущий живой экземпляр, пока VM не очищена. */
        @Volatile
        var live: AppViewModel? = null
            private set

        /** Скорость: до десятка — с одной цифрой после запятой, дальше целые. */
        fun formatSpeed(v: Float): String =
            if (v >= 10) v.roundToInt().toString()
            else String.format(Locale("ru"), "%.1f", v)
    }
}
