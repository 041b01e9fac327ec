/*
 * Stand-in for the Xray core's gomobile package (a native Android library that no registry serves
 * for the JVM): only the members Engine and UzelVpnService call. It carries no traffic, so its
 * counters stay at 0; it reads the config as the core would, and a delay is the time a TCP connect
 * to the first outbound's server takes.
 */
package libv2ray

import java.net.InetSocketAddress
import java.net.Socket
import org.json.JSONObject

object Libv2ray {
    var envPath: String? = null
        private set
    var key: String? = null
        private set

    fun initCoreEnv(envPath: String, key: String) {
        this.envPath = envPath
        this.key = key
    }

    fun newCoreController(): CoreController = CoreController()

    /** Delay through the config's first outbound, in ms; throws when its server can't be reached. */
    fun measureOutboundDelay(config: String, url: String): Long {
        val settings = JSONObject(config).getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings")
        val server = (settings.optJSONArray("vnext") ?: settings.getJSONArray("servers")).getJSONObject(0)
        val started = System.nanoTime()
        Socket().use { it.connect(InetSocketAddress(server.getString("address"), server.getInt("port")), 5_000) }
        return (System.nanoTime() - started + 999_999) / 1_000_000
    }
}

class CoreController internal constructor() {
    private var config: String? = null

    val isRunning: Boolean get() = config != null

    /** Throws on a config that is not JSON, as the core does. */
    fun startLoop(config: String, tunFd: Int) {
        JSONObject(config)
        this.config = config
    }

    fun stopLoop() {
        config = null
    }

    fun queryStats(tag: String, direct: String): Long = 0

    fun measureDelay(url: String): Long =
        Libv2ray.measureOutboundDelay(config ?: error("core is not running"), url)
}
