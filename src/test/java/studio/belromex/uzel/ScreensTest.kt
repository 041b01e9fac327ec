/*
 * Drives MainActivity's Compose screens under Robolectric on a tall 411×1400 dp screen, so long
 * screens fit without scrolling. Each test seeds the "uzel" preferences before launch, then clicks
 * by visible text and waits on the semantics tree. Local HttpServer instances serve subscription
 * bodies and the address-check JSON. Ports from closedPort make pings and connects fail. Before
 * each test, reset restores shared state: the engine status, the view-model factory's Application
 * and the https routing. It also clears uzel.whoami, so the address service stays unreachable
 * until a test sets that property.
 */
package studio.belromex.uzel

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import studio.belromex.uzel.engine.Engine
import studio.belromex.uzel.engine.EngineStatus
import studio.belromex.uzel.model.Node
import studio.belromex.uzel.model.Protocol
import studio.belromex.uzel.model.Subscription
import studio.belromex.uzel.model.ThemeMode

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1400dp")
class ScreensTest {
    /**
     * The rule has no activity of its own; it attaches to whatever ActivityScenario launches.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun reset() {
        // Engine is reached without an instance, so its status outlives a test, for example a
        // Running status reported by another class. A default status is reported first.
        Engine.report(EngineStatus())
        forgetEarlierApplications()
        // URL.setURLStreamHandlerFactory can be set only once per JVM, so routeAddressService
        // returns early once its system property is set.
        routeAddressService()
        System.clearProperty("uzel.whoami")
    }

    /**
     * The flag is committed synchronously before launch so the new activity reads it. The default
     * of true lands tests on the tabs.
     */
    private fun launch(onboarded: Boolean = true, block: (ActivityScenario<MainActivity>) -> Unit) {
        prefs().edit().putBoolean("onboarding_done", onboarded).commit()
        ActivityScenario.launch(MainActivity::class.java).use(block)
    }

    private fun back(scenario: ActivityScenario<MainActivity>) {
        // The dispatcher has to be called on the main thread; waitForIdle then lets recomposition
        // finish before the next assertion.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    /**
     * Polls for up to 10 seconds, for results that wait on sockets or HTTP.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        rule.waitUntil(10_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    // Siblings are listed in drawing order, so the later branch is drawn on top.
    private fun drawnAbove(upper: String, lower: String): Boolean {
        // Chain of semantics nodes from the root down to the node with this text; the text must
        // match exactly one node.
        fun path(text: String) =
            generateSequence(rule.onNodeWithText(text).fetchSemanticsNode()) { it.parent }.toList().asReversed()
        val a = path(upper)
        val b = path(lower)
        // The fork is the first depth where the two chains differ, and fork - 1 is their lowest
        // common ancestor. For chains [root, X, P, U] and [root, X, Q, L] the fork is 2, and X's
        // children are compared.
        val fork = a.indices.first { a[it].id != b[it].id }
        val siblings = a[fork - 1].children.map { it.id }
        // A later child index among the siblings means the branch is drawn later, so it lies on
        // top.
        return siblings.indexOf(a[fork].id) > siblings.indexOf(b[fork].id)
    }

    @Test
    fun onboardingLastPageButtonReachesTheTabs() = launch(onboarded = false) {
        // Two "Дальше" taps and then "Начать": the last tap must both reach the tabs and store
        // onboarding_done.
        click("Дальше")
        click("Дальше")
        click("Начать")
        rule.onNodeWithText("Включить").assertExists()
        assertTrue(prefs().getBoolean("onboarding_done", false))
    }

    @Test
    fun homeShowsTheErrorOfANodeWhoseLinkCannotBeRead() {
        // A link the share-link parser cannot read; the error should show only when connecting,
        // not when the subscription is stored.
        val node = Node("n1", "Рига", "Латвия", "🇱🇻", link = "vless://broken")
        prefs().edit().putString("subscription", Subscription.encode(Subscription("http://127.0.0.1/sub", listOf(node), 0))).commit()
        // With a null prepare result VpnService.prepare reports the permission as granted, so
        // connecting goes on without a consent dialog.
        ShadowVpnService.setPrepareResult(null)
        launch {
            click("Включить")
            rule.onNodeWithText("Ссылка узла не читается").assertExists()
            // After the error the button reads "Включить" again, so the connection is not left
            // half-started.
            rule.onNodeWithText("Включить").assertExists()
        }
    }

    @Test
    fun locationsAddAPickAndMeasureNodes() {
        // A listening socket (backlog 1) makes a TCP connect to Riga succeed, so its delay is
        // measured; Amsterdam on a closed port has no measured delay and shows "—".
        val riga = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        val server = serve(200, vless(riga.localPort, "Рига") + "\n" + ss(closedPort(), "Amsterdam"))
        try {
            launch {
                click("Локации")
                // "hello" is not an https subscription link, so adding it must show the validation
                // message.
                rule.onNode(hasSetTextAction()).performTextInput("hello")
                click("Добавить")
                rule.onNodeWithText("Нужна ссылка подписки вида https://…").assertExists()

                rule.onNode(hasSetTextAction()).performTextClearance()
                rule.onNode(hasSetTextAction()).performTextInput(server.url)
                click("Добавить")
                // Riga's row must gain a measured value, matched on the " мс" suffix.
                waitFor(hasText("Рига") and hasText("Латвия") and hasText(" мс", substring = true))
                rule.onNode(hasText("Amsterdam") and hasText("Нидерланды") and hasText("—")).assertExists()

                // The picked row is marked by the content description "Выбрано"; the auto choice
                // and a manual pick exclude each other.
                val picked = hasContentDescription("Выбрано")
                click("Amsterdam")
                rule.onNode(hasText("Amsterdam") and picked).assertExists()
                rule.onNode(hasText("Авто — лучший узел") and picked).assertDoesNotExist()
                click("Авто — лучший узел")
                rule.onNode(hasText("Авто — лучший узел") and picked).assertExists()
                rule.onNode(hasText("Amsterdam") and picked).assertDoesNotExist()

                // Closing Riga's socket makes the next measurement fail, so after "Проверить пинг"
                // its row must fall back to "—".
                riga.close()
                click("Проверить пинг")
                waitFor(hasText("Рига") and hasText("—"))
            }
        } finally {
            // Closing a ServerSocket again does nothing, so this also covers a failure before the
            // earlier close.
            riga.close()
            server.stop(0)
        }
    }

    @Test
    fun aRefreshShowsTheAddedNodesAndAReplacementClosesTheForm() {
        val riga = vless(closedPort(), "Рига")
        // The first request gets only Riga and every later one gets Riga and Amsterdam, so only
        // the refresh can bring in Amsterdam.
        val server = serve(200, riga, riga + "\n" + ss(closedPort(), "Amsterdam"))
        try {
            launch {
                click("Локации")
                rule.onNode(hasSetTextAction()).performTextInput(server.url)
                click("Добавить")
                waitFor(hasText("Рига") and hasText("Латвия"))
                click("Обновить")
                waitFor(hasText("Amsterdam") and hasText("Нидерланды"))

                // "Заменить" reopens the form; a successful add must close it again, which is
                // checked by the form title disappearing.
                click("Заменить")
                rule.onNode(hasSetTextAction()).performTextInput(server.url)
                click("Добавить")
                rule.waitUntil(10_000) { rule.onAllNodes(hasText("Добавить подписку")).fetchSemanticsNodes().isEmpty() }
            }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun settingsOutliveTheViewModelAndSignOutReturnsToOnboarding() {
        launch {
            // The settings button has no text, only a content description.
            rule.onNodeWithContentDescription("Настройки").performClick()
            click("Автоподключение")
            rule.onNode(hasText("Автоподключение")).assertIsOn()
            click("Telegram")
            rule.onNode(hasText("Telegram")).assertIsOn()
            click("XHTTP")
            rule.onNode(hasText("XHTTP")).assertIsSelected()
            click("Тёмная")
            rule.onNode(hasText("Тёмная")).assertIsSelected()
            // Split tunnelling starts on, so this tap turns it off; the per-app list with Telegram
            // must then be hidden.
            click("Раздельный туннель")
            rule.onNode(hasText("Раздельный туннель")).assertIsOff()
            rule.onNodeWithText("Telegram").assertDoesNotExist()
        }
        // A fresh view-model made after the activity is gone must read every change, so the
        // settings have to be stored, not held by the old view-model.
        withVm { vm ->
            val s = vm.state.value
            assertTrue(s.autoConnect)
            assertEquals(false, s.splitEnabled)
            // The Telegram toggle stands for the package org.telegram.messenger and marks it as
            // excluded.
            assertTrue(s.apps.first { it.pkg == "org.telegram.messenger" }.excluded)
            assertEquals(Protocol.XHttp, s.protocol)
            assertEquals(ThemeMode.Dark, s.theme)
        }
        launch {
            rule.onNodeWithContentDescription("Настройки").performClick()
            click("Выйти")
            rule.onNodeWithText("Пропустить").assertExists()
        }
        // Signing out has to leave auto_connect false or removed, since false is also the default
        // of this read.
        assertEquals(false, prefs().getBoolean("auto_connect", false))
    }

    /**
     * Back steps out one layer at a time: the exposure overlay, then settings, then a tab other
     * than Home. The overlay opened from settings must be drawn above settings.
     */
    @Test
    fun backClosesTheExposureOverlayThenSettingsThenLeavesATab() = launch { scenario ->
        click("Что видит сайт →")
        rule.onNodeWithText("Без Узла").assertExists()
        back(scenario)
        rule.onNodeWithText("Без Узла").assertDoesNotExist()

        rule.onNodeWithContentDescription("Настройки").performClick()
        click("Что видит сайт")
        assertTrue(drawnAbove("Без Узла", "Настройки"))
        back(scenario)
        rule.onNodeWithText("Без Узла").assertDoesNotExist()
        rule.onNodeWithText("Настройки").assertExists()
        back(scenario)
        rule.onNodeWithText("Настройки").assertDoesNotExist()
        rule.onNodeWithText("Включить").assertExists()

        click("Подписка")
        rule.onNodeWithText("Включить").assertDoesNotExist()
        back(scenario)
        rule.onNodeWithText("Включить").assertExists()
    }

    @Test
    fun exposureCheckShowsTheFailureOrWhatTheSiteSees() {
        // The body carries the fields the exposure screen shows: ip, country, city and
        // connection.isp.
        val service = serve(
            200,
            """{"success":true,"ip":"203.0.113.7","country":"Нидерланды","city":"Амстердам","connection":{"isp":"Test ISP"}}""",
        )
        try {
            launch {
                click("Что видит сайт →")
                // uzel.whoami is unset, so the https handler throws "out of reach" and the screen
                // shows the failure text.
                waitFor(hasText("Сервис проверки не отвечает"))
                // Once set, the handler sends the https request to this local server with the
                // original query.
                System.setProperty("uzel.whoami", "http://127.0.0.1:${service.address.port}")
                // Tapping the failure message repeats the check.
                click("Сервис проверки не отвечает")
                waitFor(hasText("Амстердам"))
                for (value in listOf("203.0.113.7", "Нидерланды", "Test ISP")) rule.onNodeWithText(value).assertExists()
            }
        } finally {
            service.stop(0)
        }
    }

    @Test
    fun planTabShowsTheHostAndTheTariffs() {
        storeSubscription(vless(closedPort(), "Рига"))
        launch {
            click("Подписка")
            rule.onNodeWithText("Подключена: 127.0.0.1").assertExists()
            rule.onNodeWithText("Тарифы").assertExists()
            rule.onNodeWithText("960 ₽ · 80 ₽/мес").assertExists()
        }
    }
}
