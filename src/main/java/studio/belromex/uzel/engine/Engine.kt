package studio.belromex.uzel.engine

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.util.Base64
import android.util.Log
import go.Seq
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import libv2ray.Libv2ray
import org.json.JSONObject
import studio.belromex.uzel.model.Exposure

/**
 * Фасад над движком. UI общается только с ним:
 *  - init()            — поднять окружение ядра
 *  - permissionIntent()— системный диалог разрешения VPN (или null)
 *  - start()/stop()    — запустить/остановить туннель
 *  - status            — наблюдаемое состояние для UI
 *  - measureDelay()    — реальный пинг через ядро
 *  - fetchSubscription()— скачать и разобрать подписку
 *  - whoAmI()          — внешний IP напрямую или через туннель
 *
 * Служебные методы (report/addTraffic/updatePing) помечены internal —
 * UI может только читать status.
 */
object Engine {

    private const val TAG = "UzelEngine"

    /** Эндпоинт для проверки пинга. */
    const val TEST_URL = "https://www.gstatic.com/generate_204"

    private val _status = MutableStateFlow(EngineStatus())
    val status: StateFlow<EngineStatus> = _status.asStateFlow()

    private val initialized = AtomicBoolean(false)

    /** Один раз поднимает окружение ядра. Безопасно звать много раз. */
    fun init(context: Context) {
        // getAndSet raises the flag before the core starts, so a failed core init is only logged
        // and later calls never retry it.
        if (initialized.getAndSet(true)) return
        val assetDir = File(context.filesDir, "xray").apply { mkdirs() }
        runCatching {
            // Sets the context before the first Libv2ray call, so the core setup below runs after
            // it.
            Seq.setContext(context.applicationContext)
            Libv2ray.initCoreEnv(assetDir.absolutePath, deviceId(context))
        }.onFailure { Log.e(TAG, "core init failed", it) }
    }

    /** Идентификатор устройства: SHA-256 от Build.FINGERPRINT в URL-safe Base64. */
    private fun deviceId(context: Context): String {
        // Same fingerprint gives the same id. SHA-256 yields 32 bytes, which become 43 characters
        // without padding.
        return Base64.encodeToString(
            MessageDigest.getInstance("SHA-256").digest(Build.FINGERPRINT.toByteArray(Charsets.UTF_8)),
            Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING,
        )
    }

    /**
     * null если разрешение уже выдано — можно стартовать сразу.
     * Иначе Intent для системного диалога.
     */
    fun permissionIntent(context: Context): Intent? = VpnService.prepare(context)

    /** Запустить туннель в foreground-сервисе. */
    fun start(context: Context, profile: Profile) {
        init(context)
        // A fresh status clears the previous error, traffic counters and ping for the new session.
        _status.value = EngineStatus(phase = EngineStatus.Phase.Starting, profile = profile)
        val svc = Intent(context, UzelVpnService::class.java)
            .setAction(UzelVpnService.ACTION_START)
            .putExtra("link", profile.link)
        context.startForegroundService(svc)
    }

    fun stop(context: Context) {
        // Keeps the profile and traffic counters and clears only the error.
        _status.value = _status.value.copy(phase = EngineStatus.Phase.Stopping, error = null)
        val svc = Intent(context, UzelVpnService::class.java).setAction(UzelVpnService.ACTION_STOP)
        context.startService(svc)
    }

    // --- Служебные методы ---

    internal fun report(status: EngineStatus) {
        _status.value = status
    }

    internal fun addTraffic(down: Long, up: Long) {
        // update retries atomically, so concurrent calls don't lose bytes. tick changes on every
        // call, so StateFlow still emits when the byte totals repeat.
        _status.update { it.copy(downBytes = it.downBytes + down, upBytes = it.upBytes + up, tick = it.tick + 1) }
    }

    internal fun updatePing(ms: Int?) {
        _status.update { it.copy(ping = ms) }
    }

    // --- Пинг: реальная задержка через ядро (MeasureDelay) ---

    /** Задержка в мс или -1 при любой ошибке. */
    suspend fun measureDelay(context: Context, profile: Profile): Long = withContext(Dispatchers.IO) {
        init(context)
        // Any failure, including a config build error, becomes -1 rather than an exception.
        runCatching {
            val cfg = XrayConfig.build(profile, false)
            Libv2ray.measureOutboundDelay(cfg, TEST_URL)
        }.getOrDefault(-1L)
    }

    // --- Подписки ---

    /** Скачивает подписку по URL и возвращает список узлов. */
    suspend fun fetchSubscription(url: String): List<Profile> = withContext(Dispatchers.IO) {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 12_000
            readTimeout = 15_000
            setRequestProperty("User-Agent", "Uzel/1.0 (Android) v2rayNG/2.0")
            setRequestProperty("Accept", "*/*")
        }
        try {
            val code = conn.responseCode
            // 404 is checked before the general range so it gets its own message. Errors reach the
            // caller as exceptions.
            if (code == 404) error("Такой подписки нет — проверьте ссылку")
            if (code !in 200..299) error("Сервер ответил $code")
            val body = conn.inputStream.bufferedReader().readText()
            val nodes = ShareLink.parseSubscription(body)
            if (nodes.isEmpty()) error("В подписке нет ни одного узла")
            nodes
        } finally {
            conn.disconnect()
        }
    }

    // --- Я в сети: внешний IP сам и через туннель ---

    private const val WHOAMI_URL =
        "https://ipwho.is/?lang=ru&fields=success,ip,country,city,connection.isp"

    /**
     * Узнаёт внешний IP. viaTunnel=true ходит через локальный SOCKS туннеля.
     */
    suspend fun whoAmI(viaTunnel: Boolean): Exposure = withContext(Dispatchers.IO) {
        val proxy = if (viaTunnel)
            // Must match the port the tunnel's local SOCKS inbound listens on.
            Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", 10808))
        else Proxy.NO_PROXY
        val conn = (URL(WHOAMI_URL).openConnection(proxy) as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 12_000
            setRequestProperty("User-Agent", "Uzel/1.0 (Android)")
        }
        try {
            // For 4xx and 5xx responses, inputStream throws an IOException before any parsing.
            val body = conn.inputStream.bufferedReader().readText()
            val j = JSONObject(body)
            // A missing "success" field counts as success. Only an explicit false fails.
            if (!j.optBoolean("success", true)) error("Сервис проверки не ответил")
            // Missing fields show as a dash. isp is nested under "connection".
            Exposure(
                j.optString("ip").ifEmpty { "—" },
                j.optString("country").ifEmpty { "—" },
                j.optString("city").ifEmpty { "—" },
                j.optJSONObject("connection")?.optString("isp").orEmpty().ifEmpty { "—" },
            )
        } finally {
            conn.disconnect()
        }
    }
}
