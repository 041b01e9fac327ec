package studio.belromex.uzel.engine

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import libv2ray.CoreController
import libv2ray.Libv2ray
import studio.belromex.uzel.R
import studio.belromex.uzel.model.splitApps

/**
 * Туннель: поднимает VPN-интерфейс и ядро, раз в секунду отдаёт в Engine трафик выхода "proxy",
 * время от времени — пинг до узла. Статус Engine двигает только этот сервис.
 */
class UzelVpnService : VpnService() {

    private val scope = MainScope()
    private var ticker: Job? = null
    private var core: CoreController? = null
    private var tun: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> start(intent.getStringExtra("link").orEmpty())
            ACTION_STOP -> shutdown()
        }
        return START_NOT_STICKY
    }

    /** Туннель забрал другой VPN. */
    override fun onRevoke() = shutdown()

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun start(link: String) {
        startForeground(NOTIFICATION_ID, notification())
        val profile = ShareLink.parse(link) ?: return shutdown("Ссылка узла не читается")
        val tun = runCatching { builder().establish() }.getOrNull()
            ?: return shutdown("Система не дала поднять туннель")
        this.tun = tun
        val core = Libv2ray.newCoreController()
        runCatching { core.startLoop(XrayConfig.build(profile, true), tun.fd) }
            .onFailure { return shutdown("Ядро не запустилось: ${it.message}") }
        this.core = core
        Engine.report(EngineStatus(phase = EngineStatus.Phase.Running, profile = profile))
        ticker = scope.launch {
            var tick = 0
            while (true) {
                delay(1_000)
                Engine.addTraffic(core.queryStats("proxy", "downlink"), core.queryStats("proxy", "uplink"))
                if (tick++ % PING_EVERY == 0) launch(Dispatchers.IO) {
                    val ms = runCatching { core.measureDelay(Engine.TEST_URL) }.getOrNull()
                    if (isActive) Engine.updatePing(ms?.toInt()?.takeIf { it > 0 })
                }
            }
        }
    }

    private fun builder(): Builder {
        val builder = Builder()
            .setSession(getString(R.string.app_name))
            .addAddress(InetAddress.getByName("10.14.0.2"), 32)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
            .addDnsServer(InetAddress.getByName("1.1.1.1"))
        // Само приложение идёт мимо туннеля: проверка «Без Узла» видит настоящий адрес.
        builder.addDisallowedApplication(packageName)
        val prefs = getSharedPreferences("uzel", MODE_PRIVATE)
        if (prefs.getBoolean("split_enabled", true)) {
            val excluded = prefs.getStringSet("split_excluded", null)
                ?: splitApps.filter { it.excluded }.map { it.pkg }
            for (pkg in excluded) {
                try {
                    builder.addDisallowedApplication(pkg)
                } catch (_: PackageManager.NameNotFoundException) {
                    // не установлено — пропускаем
                }
            }
        }
        return builder
    }

    /** Глушит всё, что успело подняться, и сообщает Off — с ошибкой, если она была. */
    private fun shutdown(error: String? = null) {
        ticker?.cancel()
        ticker = null
        core?.stopLoop()
        core = null
        tun?.close()
        tun = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        Engine.report(EngineStatus(error = error))
        stopSelf()
    }

    private fun notification(): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "Туннель", NotificationManager.IMPORTANCE_LOW))
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_tile)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Трафик идёт через узел")
            .setOngoing(true)
            .build()
    }

    companion object {
        const val ACTION_START = "studio.belromex.uzel.engine.START"
        const val ACTION_STOP = "studio.belromex.uzel.engine.STOP"
        private const val CHANNEL = "tunnel"
        private const val NOTIFICATION_ID = 1
        private const val PING_EVERY = 10
    }
}
