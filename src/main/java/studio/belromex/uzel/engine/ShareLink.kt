/*
 * Turns proxy share links (vless, trojan, vmess, ss) and subscription bodies into Profile objects.
 * The public parse dispatches on the scheme prefix to one private parser per format.
 * parseSubscription splits a possibly base64-encoded body into lines and feeds each line to parse.
 * vmess and ss bodies go through the shared lenient base64 decoder. Any exception thrown inside a
 * parser is caught in parse and becomes null.
 */
package studio.belromex.uzel.engine

import android.net.Uri
import android.util.Base64
import org.json.JSONObject

/**
 * Разбор share-ссылок в [Profile]: vless://, trojan://, vmess://, ss://.
 * Без сети и движка.
 */
object ShareLink {

    /**
     * The scheme match ignores case. An unknown scheme yields null, and so does any thrown
     * exception, such as a bad port or missing JSON keys.
     */
    fun parse(raw: String): Profile? {
        val uri = raw.trim()
        return runCatching {
            when {
                uri.startsWith("vless://", ignoreCase = true) -> parseUri(uri, "vless")
                uri.startsWith("trojan://", ignoreCase = true) -> parseUri(uri, "trojan")
                uri.startsWith("vmess://", ignoreCase = true) -> parseVmess(uri)
                uri.startsWith("ss://", ignoreCase = true) -> parseShadowsocks(uri)
                else -> null
            }
        }.getOrNull()
    }

    /** Тело подписки: набор ссылок, возможно целиком в base64. */
    fun parseSubscription(body: String): List<Profile> {
        // A body that already contains "://" is taken as plain links. Otherwise it is
        // base64-decoded, and a failed decode gives an empty string and so an empty list.
        val text = body.trim().let { maybe ->
            if ("://" in maybe) maybe else runCatching { String(decode(maybe), Charsets.UTF_8) }.getOrDefault("")
        }
        // Each line is parsed on its own, and blank or unparseable lines are dropped.
        return text.lines().mapNotNull { parse(it) }
    }

    private fun parseUri(uri: String, protocol: String): Profile? {
        val u = Uri.parse(uri)
        val host = u.host ?: return null
        // Uri reports a missing port as -1, so the port falls back to 443.
        val port = u.port.takeIf { it > 0 } ?: 443
        val userInfo = u.userInfo ?: return null
        // Only the text before the first colon is kept, so "id:extra" becomes "id".
        val uuidOrPass = userInfo.substringBefore(":")
        fun q(name: String) = u.getQueryParameter(name).orEmpty()
        // The transport "h2" is stored as "xhttp". Missing security means "tls" for trojan and
        // "none" for vless.
        return Profile(
            link = uri,
            protocol = protocol,
            host = host,
            port = port,
            secret = Uri.decode(uuidOrPass),
            remark = u.fragment?.let { Uri.decode(it) }.orEmpty().ifEmpty { host },
            network = q("type").ifEmpty { "tcp" }.let { if (it == "h2") "xhttp" else it },
            security = q("security").ifEmpty { if (protocol == "trojan") "tls" else "none" },
            sni = q("sni"),
            fingerprint = q("fp"),
            publicKey = q("pbk"),
            shortId = q("sid"),
            flow = q("flow"),
            path = q("path"),
            hostHeader = q("host"),
            serviceName = q("serviceName"),
            alpn = q("alpn"),
            allowInsecure = q("allowInsecure") == "1",
        )
    }

    private fun parseVmess(uri: String): Profile {
        // The vmess payload is base64-encoded JSON. getString throws when "add" or "id" is absent.
        val json = JSONObject(String(decode(uri.removePrefix("vmess://")), Charsets.UTF_8))
        val net = json.optString("net", "tcp").let { if (it == "h2") "xhttp" else it }
        return Profile(
            link = uri,
            protocol = "vmess",
            host = json.getString("add"),
            port = json.optString("port", "443").toInt(),
            secret = json.getString("id"),
            remark = json.optString("ps").ifEmpty { json.getString("add") },
            network = net,
            security = json.optString("tls").ifEmpty { "none" },
            sni = json.optString("sni"),
            fingerprint = json.optString("fp"),
            path = json.optString("path"),
            hostHeader = json.optString("host"),
            serviceName = json.optString("path"),
            alpn = json.optString("alpn"),
        )
    }

    /**
     * The fragment after "#" is percent-decoded as the name, and the remark falls back to host
     * when the name is empty.
     */
    private fun parseShadowsocks(uri: String): Profile {
        val body = uri.removePrefix("ss://")
        val hashIdx = body.indexOf("#")
        val name = if (hashIdx >= 0) Uri.decode(body.substring(hashIdx + 1)) else ""
        val main = if (hashIdx >= 0) body.substring(0, hashIdx) else body
        // Новый формат: base64(method:pass)@host:port. Старый: base64(method:pass@host:port).
        val userInfo: String
        val hostPort: String
        if ("@" in main) {
            val at = main.substringBefore("@")
            // If the part before "@" is not valid base64, it is taken as percent-encoded plain
            // text.
            userInfo = runCatching { String(decode(at), Charsets.UTF_8) }.getOrElse { Uri.decode(at) }
            hostPort = main.substringAfter("@")
        } else {
            // In the old format, any query or path suffix is cut before decoding the whole host
            // part.
            val decoded = String(decode(main.substringBefore("?").substringBefore("/")), Charsets.UTF_8)
            userInfo = decoded.substringBefore("@")
            hostPort = decoded.substringAfter("@")
        }
        val method = userInfo.substringBefore(":")
        val password = userInfo.substringAfter(":")
        // Splitting at the last colon keeps IPv6 intact, so "[::1]:8388" gives host "::1" and port
        // 8388.
        val host = hostPort.substringBefore("/").substringBefore("?").substringBeforeLast(":").trim('[', ']')
        val port = hostPort.substringBefore("/").substringBefore("?").substringAfterLast(":").toInt()
        return Profile(
            link = uri,
            protocol = "shadowsocks",
            host = host,
            port = port,
            secret = password,
            remark = name.ifEmpty { host },
            method = method,
        )
    }

    /** base64 в любом из вариантов — с/без паддинга, url-safe. */
    private fun decode(s: String): ByteArray {
        val clean = s.trim().filterNot { it == '\n' || it == '\r' }
        // This pads the string to a multiple of 4, so a length of 6 gets two "=" and a length of 8
        // gets none.
        val padded = clean + "=".repeat((4 - clean.length % 4) % 4)
        // A "-" or "_" anywhere in the input selects the URL-safe alphabet.
        val flags = if ('-' in clean || '_' in clean) {
            Base64.URL_SAFE or Base64.NO_WRAP
        } else {
            Base64.DEFAULT or Base64.NO_WRAP
        }
        return Base64.decode(padded, flags)
    }
}
