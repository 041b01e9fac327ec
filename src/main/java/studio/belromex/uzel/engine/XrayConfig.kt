package studio.belromex.uzel.engine

import org.json.JSONArray
import org.json.JSONObject

/**
 * JSON-конфиг ядра для профиля. Для туннеля — ещё локальный SOCKS (через него ходит
 * Engine.whoAmI(true)) и счётчики трафика выхода "proxy"; для замера задержки — одни выходы.
 */
object XrayConfig {

    fun build(profile: Profile, tunnel: Boolean): String {
        val config = JSONObject().put(
            "outbounds",
            JSONArray()
                .put(profile.toOutbound("proxy"))
                .put(JSONObject().put("tag", "direct").put("protocol", "freedom"))
                .put(JSONObject().put("tag", "block").put("protocol", "blackhole")),
        )
        if (tunnel) {
            config.put(
                "inbounds",
                JSONArray().put(
                    JSONObject().put("tag", "socks").put("protocol", "socks")
                        .put("listen", "127.0.0.1").put("port", 10808)
                        .put("settings", JSONObject().put("udp", true)),
                ),
            )
            config.put("stats", JSONObject())
            config.put(
                "policy",
                JSONObject().put("system", JSONObject().put("statsOutboundUplink", true).put("statsOutboundDownlink", true)),
            )
        }
        return config.toString()
    }
}
