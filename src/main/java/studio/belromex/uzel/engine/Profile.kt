/*
 * Holds one decoded server profile and renders it as an outbound JSON object through toOutbound.
 * The method builds the output in a fixed order: protocol-specific settings chosen by protocol,
 * then stream settings chosen by network and security, then a mux block. A protocol or network
 * that matches no branch does not fail; it just leaves that section empty or without extra keys.
 * Each call builds a new JSONObject and changes nothing on the profile.
 */
package studio.belromex.uzel.engine

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A fully-decoded server profile. [toOutbound] renders it as an outbound
 * JSON object.
 */
data class Profile(
    val link: String,
    val protocol: String,
    val host: String,
    val port: Int,
    val secret: String,
    val remark: String,
    val network: String = "tcp",
    val security: String = "none",
    val sni: String = "",
    val fingerprint: String = "",
    val publicKey: String = "",
    val shortId: String = "",
    val flow: String = "",
    val path: String = "",
    val hostHeader: String = "",
    val serviceName: String = "",
    val alpn: String = "",
    val method: String = "",
    val allowInsecure: Boolean = false,
) {
    @Throws(JSONException::class)
    fun toOutbound(tag: String = "proxy"): JSONObject {
        val ob = JSONObject().put("tag", tag).put("protocol", protocol)
        val settings = JSONObject()
        when (protocol) {
            "vless", "vmess" -> {
                // vless and vmess share this user object at level 8, and the branch below adds the
                // fields that only one of them uses.
                val user = JSONObject().put("id", secret).put("level", 8)
                if (protocol == "vless") {
                    user.put("encryption", "none")
                    if (flow.isNotEmpty()) user.put("flow", flow)
                } else {
                    user.put("alterId", 0).put("security", "auto")
                }
                // The single server goes inside a one-element vnext array, with the user inside a
                // one-element users array.
                settings.put("vnext", JSONArray().put(JSONObject().put("address", host).put("port", port)
                    .put("users", JSONArray().put(user))))
            }
            "trojan" -> settings.put("servers", JSONArray().put(JSONObject().put("address", host)
                .put("port", port).put("password", secret).put("level", 8)))
            "shadowsocks" -> settings.put("servers", JSONArray().put(JSONObject().put("address", host)
                .put("port", port).put("password", secret).put("method", method).put("level", 8)))
        }
        // settings is still written when no protocol branch matched, so it stays an empty object.
        ob.put("settings", settings)
        val ss = JSONObject().put("network", network).put("security", security)
        when (network) {
            "ws" -> ss.put("wsSettings", JSONObject().put("path", path.ifEmpty { "/" }).apply {
                if (hostHeader.isNotEmpty()) put("host", hostHeader)
            })
            "grpc" -> ss.put("grpcSettings", JSONObject().put("serviceName", serviceName))
            "xhttp" -> ss.put("xhttpSettings", JSONObject().put("path", path.ifEmpty { "/" }).apply {
                if (hostHeader.isNotEmpty()) put("host", hostHeader)
            })
            "httpupgrade" -> ss.put("httpupgradeSettings", JSONObject().put("path", path.ifEmpty { "/" }).apply {
                if (hostHeader.isNotEmpty()) put("host", hostHeader)
            })
        }
        if (security == "tls") {
            // The server name falls back from sni to hostHeader to host, so an empty sni and
            // hostHeader give host.
            val t = JSONObject().put("serverName", sni.ifEmpty { hostHeader.ifEmpty { host } })
                .put("allowInsecure", allowInsecure)
            if (fingerprint.isNotEmpty()) t.put("fingerprint", fingerprint)
            // An alpn of "h2, http/1.1" becomes ["h2","http/1.1"] after splitting on commas and
            // trimming each part.
            if (alpn.isNotEmpty()) t.put("alpn", JSONArray(alpn.split(",").map { it.trim() }))
            ss.put("tlsSettings", t)
        } else if (security == "reality") {
            // Unlike tls, reality takes sni as it is with no fallback, and an empty fingerprint
            // becomes "chrome".
            ss.put("realitySettings", JSONObject().put("serverName", sni)
                .put("fingerprint", fingerprint.ifEmpty { "chrome" })
                .put("publicKey", publicKey).put("shortId", shortId).put("spiderX", ""))
        }
        ob.put("streamSettings", ss)
        // mux is disabled for every profile.
        ob.put("mux", JSONObject().put("enabled", false))
        return ob
    }
}
