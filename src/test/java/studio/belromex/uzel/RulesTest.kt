/*
 * Checks the parsing and ordering rules without any screen. Share links of each scheme go through
 * ShareLink.parse, and subscription bodies go through parseSubscription and then
 * Subscription.fromProfiles. Parsed links are rendered with toOutbound, and AppState orders nodes
 * by measured ping. Most assertions pack the read fields into one list in a fixed order, so a
 * single failure shows every value at once. Base64 input is built with b64, the same way
 * subscription bodies and vmess links carry it.
 */
package studio.belromex.uzel

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import studio.belromex.uzel.engine.ShareLink
import studio.belromex.uzel.model.Node
import studio.belromex.uzel.model.Protocol
import studio.belromex.uzel.model.Subscription

/** The rules the jobs rest on: reading links and subscriptions, pairing nodes, rendering outbounds. */
@RunWith(AndroidJUnit4::class)
class RulesTest {

    /**
     * Standard Base64 alphabet with padding, over the UTF-8 bytes of the string.
     */
    private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())

    @Test
    fun shareLinksOfEachKindAreRead() {
        val vless = ShareLink.parse(
            "vless://id-1@nl.example:8443?type=ws&security=reality&pbk=KEY&sid=ab&path=%2Fws&host=cdn.example#Amsterdam%20(vision)",
        )!!
        // The test expects percent-decoding of query values (%2Fws becomes /ws) and of the
        // fragment, which becomes the remark ("Amsterdam%20(vision)" becomes "Amsterdam
        // (vision)").
        assertEquals(listOf("vless", "nl.example", "8443", "id-1", "Amsterdam (vision)", "ws", "reality", "KEY", "ab", "/ws", "cdn.example"),
            with(vless) { listOf(protocol, host, "$port", secret, remark, network, security, publicKey, shortId, path, hostHeader) })

        val trojan = ShareLink.parse("trojan://pass@de.example#Frankfurt")!!
        // This trojan link names neither a port nor a security, so the expected values are the
        // defaults 443 and tls.
        assertEquals(listOf("tls", "443"), listOf(trojan.security, "${trojan.port}"))

        // The vmess body is Base64 of JSON whose port is a string. The test expects "444" read as
        // a number and "net":"h2" reported as the network xhttp.
        val vmess = ShareLink.parse("vmess://" + b64("""{"add":"fi.example","port":"444","id":"u-2","net":"h2","tls":"tls","ps":"Helsinki"}"""))!!
        assertEquals(listOf("fi.example", "444", "u-2", "xhttp", "tls", "Helsinki"),
            with(vmess) { listOf(host, "$port", secret, network, security, remark) })

        // In the old ss form the whole method:password@host:port is Base64-encoded, while the
        // remark stays outside after #.
        val oldSs = ShareLink.parse("ss://" + b64("chacha20-ietf-poly1305:pw@se.example:8388") + "#Stockholm")!!
        assertEquals(listOf("chacha20-ietf-poly1305", "pw", "se.example", "8388"),
            with(oldSs) { listOf(method, secret, host, "$port") })

        // An undecodable vmess body and an unknown scheme must both give null rather than throw.
        assertNull(ShareLink.parse("vmess://not-base64-json"))
        assertNull(ShareLink.parse("https://example.org"))
    }

    @Test
    fun aBase64SubscriptionPairsXhttpTwinsAndPlacesNodes() {
        // Two Riga lines are the same server that differs only in type (tcp and xhttp), one line
        // is a plain node, and "garbage" is unreadable.
        val body = b64(listOf(
            "vless://a@lv.example:443?type=tcp#Riga%20(vision)",
            "vless://a@lv.example:443?type=xhttp#Riga%20(xhttp)",
            "vless://b@pt.example:443#Madeira",
            "garbage",
        ).joinToString("\n"))
        val sub = Subscription.fromProfiles("https://sub.example/u/1", ShareLink.parseSubscription(body))
        // Madeira can only come second if the two Riga lines became one node and the garbage line
        // was dropped.
        val (riga, madeira) = sub.nodes
        // The city is the remark without its "(vision)" suffix; country and flag follow from "lv"
        // in the host.
        assertEquals(listOf("Riga", "Латвия", "🇱🇻"), listOf(riga.city, riga.country, riga.flag))
        assertEquals("vless://a@lv.example:443?type=xhttp#Riga%20(xhttp)", riga.xhttpLink)
        // linkFor gives the paired xhttp link for Protocol.XHttp and the main link for
        // Protocol.Reality.
        assertEquals(riga.xhttpLink, riga.linkFor(Protocol.XHttp))
        assertEquals(riga.link, riga.linkFor(Protocol.Reality))
        // "de" is a key of Germany, but only as a whole word
        assertEquals(listOf("pt.example", "◎"), listOf(madeira.country, madeira.flag))
        // The encoded form must hold every field, since the decoded copy has to compare equal to
        // the original.
        assertEquals(sub, Subscription.decode(Subscription.encode(sub)))
        // The host shown is the subscription URL's host, without scheme or path.
        assertEquals("sub.example", sub.host)
    }

    @Test
    fun outboundsCarryTheirTransportAndSecurity() {
        // There is no sni, so the host parameter is expected as serverName; alpn "h2,%20http/1.1"
        // is expected split on the comma and trimmed.
        val tls = ShareLink.parse("trojan://pw@a.example:443?type=grpc&serviceName=svc&host=front.example&alpn=h2,%20http/1.1#A")!!
            .toOutbound()
        val stream = tls.getJSONObject("streamSettings")
        assertEquals("front.example", stream.getJSONObject("tlsSettings").getString("serverName"))
        // org.json escapes '/' as '\/' in toString, hence the backslash in the expected text.
        assertEquals("[\"h2\",\"http\\/1.1\"]", stream.getJSONObject("tlsSettings").getJSONArray("alpn").toString())
        assertEquals("svc", stream.getJSONObject("grpcSettings").getString("serviceName"))
        assertEquals("pw", tls.getJSONObject("settings").getJSONArray("servers").getJSONObject(0).getString("password"))

        val reality = ShareLink.parse("vless://id@b.example:443?security=reality&sni=www.example&pbk=K&flow=xtls-rprx-vision#B")!!
            .toOutbound()
        // The link has no fingerprint parameter, so the expected fingerprint is the default
        // "chrome".
        assertEquals("chrome", reality.getJSONObject("streamSettings").getJSONObject("realitySettings").getString("fingerprint"))
        val user = reality.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getJSONArray("users").getJSONObject(0)
        assertEquals("xtls-rprx-vision", user.getString("flow"))
        // With the xtls-rprx-vision flow the test expects mux to be disabled.
        assertFalse(reality.getJSONObject("mux").getBoolean("enabled"))
    }

    @Test
    fun measuredNodesComeFirstByPingExceptWhileATestRuns() {
        // Three nodes whose ids are "a", "b" and "c", each with an empty link.
        val nodes = listOf("a", "b", "c").map { Node(it, it, "", "", link = "") }
        val state = AppState(
            subscription = Subscription("https://s", nodes, 0),
            measured = mapOf("c" to 40, "b" to 90),
        )
        // Measured nodes come first in rising ping (c 40 before b 90), and the unmeasured "a"
        // comes last; the best node is the fastest.
        assertEquals(listOf("c", "b", "a"), state.nodeList.map { it.id })
        assertEquals("c", state.bestNode?.id)
        // While a PingTest runs, nodeList is expected in subscription order, whatever has been
        // measured.
        assertEquals(listOf("a", "b", "c"), state.copy(pingTest = PingTest("a", emptySet())).nodeList.map { it.id })
    }
}
