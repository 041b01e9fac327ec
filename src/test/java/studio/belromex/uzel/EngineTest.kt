package studio.belromex.uzel

import android.content.Intent
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService
import studio.belromex.uzel.engine.Engine
import studio.belromex.uzel.engine.EngineStatus
import studio.belromex.uzel.engine.ShareLink
import studio.belromex.uzel.engine.UzelVpnService
import studio.belromex.uzel.engine.XrayConfig
import studio.belromex.uzel.model.ConnectionState
import studio.belromex.uzel.model.Selection

@RunWith(AndroidJUnit4::class)
@Config(shadows = [ShadowVpnBuilder::class])
class EngineTest {

    @Before
    fun reset() {
        Engine.report(EngineStatus())
        ShadowVpnBuilder.disallowed.clear()
        ShadowVpnService.setPrepareResult(null)
    }

    private fun deliver(intent: Intent) =
        Robolectric.buildService(UzelVpnService::class.java, intent).create().startCommand(0, 1)

    @Test
    fun connectRunsTheTimerAndDisconnects() {
        storeSubscription(vless(closedPort(), "Рига"))
        withVm { vm ->
            vm.toggleConnection()
            val start = shadowOf(app).nextStartedService
            assertEquals("studio.belromex.uzel.engine.START", start.action)
            val service = deliver(start)
            idle()
            assertEquals(ConnectionState.On, vm.state.value.connection)

            ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS)
            assertEquals(3, vm.state.value.sessionSeconds)

            vm.toggleConnection()
            assertEquals(ConnectionState.Disconnecting, vm.state.value.connection)
            service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
            idle()
            assertEquals(ConnectionState.Off, vm.state.value.connection)
            assertEquals(0, vm.state.value.sessionSeconds)
            assertNull(vm.state.value.error)
        }
    }

    @Test
    fun anotherNodeUnderALiveTunnelReconnectsOnceTheCoreHasStopped() {
        storeSubscription(vless(closedPort(), "Рига"), ss(closedPort(), "Amsterdam"))
        withVm { vm ->
            vm.toggleConnection()
            val service = deliver(shadowOf(app).nextStartedService)
            idle()
            val amsterdam = vm.state.value.subscription!!.nodes[1]
            vm.selectNode(amsterdam)
            assertEquals(ConnectionState.Disconnecting, vm.state.value.connection)
            service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
            idle()
            assertEquals(ConnectionState.Connecting, vm.state.value.connection)
            assertEquals(amsterdam.link, shadowOf(app).nextStartedService.getStringExtra("link"))
        }
    }

    @Test
    fun aRefreshUnderALiveTunnelKeepsTheAutoNodeInUse() {
        val server = serve(200, ss(closedPort(), "Amsterdam") + "\n" + vless(closedPort(), "Рига"))
        try {
            storeSubscription(vless(closedPort(), "Рига"), url = server.url)
            withVm { vm ->
                vm.toggleConnection()
                deliver(shadowOf(app).nextStartedService)
                idle()
                vm.refreshSubscription()
                repeat(500) { if (vm.state.value.subBusy) Thread.sleep(10).also { idle() } }
                assertEquals(2, vm.state.value.subscription!!.nodes.size)
                assertEquals(ConnectionState.On, vm.state.value.connection)
                assertEquals(Selection(vm.state.value.subscription!!.nodes[1], auto = true), vm.state.value.selection)
            }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun aRefusedVpnPermissionEndsOffWithAnError() {
        ShadowVpnService.setPrepareResult(Intent("prompt"))
        storeSubscription(vless(closedPort(), "Рига"))
        withVm { vm ->
            vm.toggleConnection()
            assertEquals("prompt", vm.state.value.vpnIntent?.action)
            vm.onVpnPermission(false)
            assertNull(vm.state.value.vpnIntent)
            assertEquals(ConnectionState.Off, vm.state.value.connection)
            assertEquals("Без разрешения VPN туннель не поднять", vm.state.value.error)
        }
    }

    @Test
    fun anUnreadableLinkEndsOffWithAnError() {
        deliver(Intent(app, UzelVpnService::class.java).setAction("studio.belromex.uzel.engine.START").putExtra("link", "vless://"))
        assertEquals(EngineStatus.Phase.Off, Engine.status.value.phase)
        assertEquals("Ссылка узла не читается", Engine.status.value.error)
    }

    @Test
    fun storedSplitSettingsDecideWhatBypassesTheTunnel() {
        installApps("ru.gosuslugi", "org.telegram.messenger")
        val start = Intent(app, UzelVpnService::class.java).setAction("studio.belromex.uzel.engine.START")
            .putExtra("link", vless(closedPort(), "Рига"))

        deliver(start) // the built-in defaults; apps that are not installed are skipped
        assertEquals(listOf(app.packageName, "ru.gosuslugi"), ShadowVpnBuilder.disallowed)

        ShadowVpnBuilder.disallowed.clear()
        prefs().edit().putStringSet("split_excluded", setOf("org.telegram.messenger")).commit()
        deliver(start)
        assertEquals(listOf(app.packageName, "org.telegram.messenger"), ShadowVpnBuilder.disallowed)

        ShadowVpnBuilder.disallowed.clear()
        prefs().edit().putBoolean("split_enabled", false).commit()
        deliver(start)
        assertEquals(listOf(app.packageName), ShadowVpnBuilder.disallowed)
    }

    @Test
    fun onlyTheTunnelConfigHasTheSocksInbound() {
        val profile = ShareLink.parse(vless(443, "Рига"))!!
        val tunnel = JSONObject(XrayConfig.build(profile, true))
        val inbound = tunnel.getJSONArray("inbounds").getJSONObject(0)
        assertEquals("127.0.0.1:10808", inbound.getString("listen") + ":" + inbound.getInt("port"))
        assertEquals("proxy", tunnel.getJSONArray("outbounds").getJSONObject(0).getString("tag"))
        assertTrue(tunnel.getJSONObject("policy").getJSONObject("system").getBoolean("statsOutboundDownlink"))

        val probe = JSONObject(XrayConfig.build(profile, false))
        assertTrue(!probe.has("inbounds"))
        assertEquals("proxy", probe.getJSONArray("outbounds").getJSONObject(0).getString("tag"))
    }

    @Test
    fun measureDelayTimesTheNodeAndGivesMinusOneWhenItIsDown() = runBlocking {
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { node ->
            assertTrue(Engine.measureDelay(app, ShareLink.parse(ss(node.localPort, "Рига"))!!) > 0)
        }
        assertEquals(-1L, Engine.measureDelay(app, ShareLink.parse(vless(closedPort(), "Рига"))!!))
    }

    @Test
    fun fetchSubscriptionReadsNodesAndNamesEachFailure() = runBlocking {
        val ok = serve(200, vless(1, "Рига") + "\n" + ss(2, "Amsterdam"))
        try {
            assertEquals(listOf("Рига", "Amsterdam"), Engine.fetchSubscription(ok.url).map { it.remark })
        } finally {
            ok.stop(0)
        }
        for ((code, body, message) in listOf(
            Triple(404, "", "Такой подписки нет — проверьте ссылку"),
            Triple(500, "", "Сервер ответил 500"),
            Triple(200, "<html>nothing</html>", "В подписке нет ни одного узла"),
        )) {
            val server = serve(code, body)
            try {
                Engine.fetchSubscription(server.url)
                fail("$code must fail")
            } catch (e: IllegalStateException) {
                assertEquals(message, e.message)
            } finally {
                server.stop(0)
            }
        }
    }
}
