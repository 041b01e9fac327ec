/*
 * Checks the quick-settings tile and the home-screen widget against the connection state.
 * ShadowTile makes startActivityAndCollapse send its PendingIntent. connectedVm stores a one-node
 * subscription and holds a view-model. It then reports a Running engine and idles the main looper
 * until the view-model shows On, and the tile and widget read that live view-model. Outside withVm
 * no view-model is held. The tests then expect the tile to fall back to the cached widget
 * preferences, and a tap to open MainActivity with EXTRA_CONNECT.
 */
package studio.belromex.uzel

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.service.quicksettings.Tile
import android.widget.ImageView
import android.widget.TextView
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import studio.belromex.uzel.engine.Engine
import studio.belromex.uzel.engine.EngineStatus
import studio.belromex.uzel.model.ConnectionState
import studio.belromex.uzel.tile.UzelTileService
import studio.belromex.uzel.widget.UzelWidget

@RunWith(AndroidJUnit4::class)
@Config(shadows = [ShadowTile::class])
class TileAndWidgetTest {

    /**
     * Engine status is shared across tests, so each one starts from a default status.
     */
    @Before
    fun reset() = Engine.report(EngineStatus())

    /**
     * A created tile service; tests call onStartListening before reading qsTile so the tile is
     * filled in.
     */
    private fun tile() = Robolectric.buildService(UzelTileService::class.java).create().get()

    private fun connectedVm(block: (AppViewModel) -> Unit) {
        storeSubscription(vless(closedPort(), "Рига"))
        withVm { vm ->
            Engine.report(EngineStatus(phase = EngineStatus.Phase.Running))
            // Runs the main-looper work that carries the Running status into the view-model's
            // state.
            idle()
            assertEquals(ConnectionState.On, vm.state.value.connection)
            block(vm)
        }
    }

    private fun assertStartsMainActivityToConnect() {
        // nextStartedActivity takes the oldest activity start not yet read, so each call checks a
        // fresh start.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertTrue(started.getBooleanExtra(MainActivity.EXTRA_CONNECT, false))
    }

    @Test
    fun tileShowsTheLiveConnectionAndTheCacheWithoutIt() {
        withVm {
            // With no connection the tile is expected inactive, labelled "Узел".
            val off = tile().apply { onStartListening() }.qsTile
            assertEquals(Tile.STATE_INACTIVE, off.state)
            assertEquals("Узел", off.label)
        }
        connectedVm {
            val on = tile().apply { onStartListening() }.qsTile
            assertEquals(Tile.STATE_ACTIVE, on.state)
            assertEquals("Рига", on.label)
        }
        // With no live view-model the tile reads the widget's stored state "On" and the city
        // "Хельсинки".
        prefs().edit().putString(UzelWidget.KEY_STATE, "On").putString(UzelWidget.KEY_CITY, "Хельсинки").commit()
        val cached = tile().apply { onStartListening() }.qsTile
        assertEquals(Tile.STATE_ACTIVE, cached.state)
        assertEquals("Хельсинки", cached.label)
    }

    @Test
    fun tileTapTogglesTheLiveConnectionOrOpensTheAppToConnect() {
        connectedVm { vm ->
            val service = tile()
            // Tapping while connected sets Disconnecting at once and sends a service intent with
            // the engine's STOP action.
            service.onClick()
            assertEquals(ConnectionState.Disconnecting, vm.state.value.connection)
            assertEquals("studio.belromex.uzel.engine.STOP", shadowOf(app).nextStartedService.action)
        }
        // The view-model from connectedVm has been cleared, so the tap can only open the app with
        // the connect extra.
        tile().onClick()
        assertStartsMainActivityToConnect()
    }

    @Test
    fun widgetDrawsTheRopeAndLabelForTheState() {
        connectedVm {
            val manager = shadowOf(AppWidgetManager.getInstance(app))
            // The widget is inflated from R.layout.widget_rope and filled from the live connected
            // state.
            val id = manager.createWidget(UzelWidget::class.java, R.layout.widget_rope)
            val view = manager.getViewFor(id)
            assertEquals("Рига", view.findViewById<TextView>(R.id.widget_label).text.toString())
            // When connected the label takes the widget_accent colour and the city name.
            assertEquals(app.getColor(R.color.widget_accent), view.findViewById<TextView>(R.id.widget_label).currentTextColor)
            assertNotNull(view.findViewById<ImageView>(R.id.widget_rope).drawable)
        }
    }

    @Test
    fun widgetTapTogglesTheLiveConnectionOrOpensTheAppToConnect() {
        // The same toggle intent is delivered twice, each time to a new receiver instance.
        val toggle = Intent(app, UzelWidget::class.java).setAction(UzelWidget.ACTION_TOGGLE)
        connectedVm { vm ->
            UzelWidget().onReceive(app, toggle)
            assertEquals(ConnectionState.Disconnecting, vm.state.value.connection)
        }
        // With no live view-model the toggle opens MainActivity with the connect extra instead.
        UzelWidget().onReceive(app, toggle)
        assertStartsMainActivityToConnect()
    }
}
