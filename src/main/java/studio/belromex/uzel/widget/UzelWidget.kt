/*
 * Home-screen widget that shows the connection as a rope and toggles it on tap. render sizes a
 * bitmap from the widget options and picks colours from the state and night mode. It then sets the
 * image, the label and a toggle broadcast on the views. State comes from the live AppViewModel
 * when there is one, otherwise from the preferences that refresh writes. refresh also sends an
 * update broadcast that reaches onUpdate and re-renders every placed widget.
 */
package studio.belromex.uzel.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.widget.RemoteViews
import studio.belromex.uzel.AppViewModel
import studio.belromex.uzel.MainActivity
import studio.belromex.uzel.R
import studio.belromex.uzel.model.ConnectionState

/**
 * Виджет-узел: верёвка на фоне. Клик — включает/выключает защиту.
 * Состояние берём из живой AppViewModel (если процесс ещё в памяти) или
 * из последнего сохранённого — виджет работает и когда приложение закрыто.
 */
class UzelWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        ids.forEach { render(context, manager, it) }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        manager: AppWidgetManager,
        id: Int,
        options: Bundle,
    ) = render(context, manager, id)

    override fun onReceive(context: Context, intent: Intent) {
        // The base class routes the standard widget broadcasts to onUpdate and
        // onAppWidgetOptionsChanged, so it runs before the toggle check.
        super.onReceive(context, intent)
        if (intent.action != ACTION_TOGGLE) return

        val vm = AppViewModel.live
        // Without a live model, a tap always asks the activity to connect through EXTRA_CONNECT
        // and never disconnects.
        if (vm != null) {
            vm.toggleConnection()
        } else {
            // Процесс спал: разбудить приложение для подключения с нуля.
            context.startActivity(
                Intent(context, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(MainActivity.EXTRA_CONNECT, true),
            )
        }
    }

    private fun render(context: Context, manager: AppWidgetManager, id: Int) {
        val options = manager.getAppWidgetOptions(id)
        val density = context.resources.displayMetrics.density
        // Options give sizes in dp, and a size of 0 or a missing one falls back to 300 by 70 dp.
        val minW = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0)
            .takeIf { it > 0 } ?: 300
        val minH = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0)
            .takeIf { it > 0 } ?: 70

        // Битмап под текущий размер виджета: растянем виджет — перерисуем под него.
        val w = (minW * density).toInt().coerceAtMost(1400)
        val h = (minH * density).toInt().coerceAtMost(500)

        val (connection, city) = snapshot(context)
        // Connecting already counts as on, so the rope is fully stretched and accent-coloured,
        // while Disconnecting draws like Off.
        val on = connection == ConnectionState.On || connection == ConnectionState.Connecting

        val dark = (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
        val rope = context.getColor(
            if (on) R.color.widget_accent
            else if (dark) R.color.widget_text_dark else R.color.widget_text,
        )
        val bg = context.getColor(if (dark) R.color.widget_bg_dark else R.color.widget_bg)

        val views = RemoteViews(context.packageName, R.layout.widget_rope)
        views.setImageViewBitmap(
            R.id.widget_rope,
            ropeBitmap(w, h, density, if (on) 1f else 0f, rope, bg),
        )

        val text = when (connection) {
            // Without a known city, the connected label falls back to a fixed word.
            ConnectionState.On -> city ?: "Защищено"
            ConnectionState.Connecting -> "Завязываем…"
            ConnectionState.Disconnecting -> "Развязываем…"
            ConnectionState.Off -> "Узел"
        }
        views.setTextViewText(R.id.widget_label, text)
        views.setTextColor(
            R.id.widget_label,
            if (on) rope else context.getColor(if (dark) R.color.widget_soft_dark else R.color.widget_soft),
        )

        // Request code 0 and the same intent for every widget mean all instances share one
        // PendingIntent.
        val tap = PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, UzelWidget::class.java).setAction(ACTION_TOGGLE),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        views.setOnClickPendingIntent(R.id.widget_root, tap)

        manager.updateAppWidget(id, views)
    }

    /** Состояние для отрисовки: из живой модели, а если её нет — из кэша. */
    internal fun snapshot(context: Context): Pair<ConnectionState, String?> {
        val live = AppViewModel.live?.state?.value
        // The city is null when there is no selection or no node.
        if (live != null) return live.connection to live.selection?.node?.city

        val prefs = context.getSharedPreferences("uzel", Context.MODE_PRIVATE)
        // A missing key becomes an empty name, and valueOf throws on it or on any unknown name, so
        // both cases fall back to Off.
        val connection = runCatching { ConnectionState.valueOf(prefs.getString(KEY_STATE, null) ?: "") }
            .getOrDefault(ConnectionState.Off)
        return connection to prefs.getString(KEY_CITY, null)
    }

    companion object {
        const val ACTION_TOGGLE = "studio.belromex.uzel.widget.TOGGLE"
        const val KEY_STATE = "widget_state"
        const val KEY_CITY = "widget_city"

        /** Сохранить состояние и разбудить все виджеты. */
        fun refresh(context: Context, connection: ConnectionState, city: String?) {
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a render in this process reads the new values.
            context.getSharedPreferences("uzel", Context.MODE_PRIVATE).edit()
                .putString(KEY_STATE, connection.name)
                .putString(KEY_CITY, city)
                .apply()

            val manager = AppWidgetManager.getInstance(context)
            val ids = manager.getAppWidgetIds(ComponentName(context, UzelWidget::class.java))
            // With no placed widgets the cache is still saved, but no broadcast is sent.
            if (ids.isEmpty()) return
            // The broadcast is sent explicitly to this receiver with every id, so onUpdate
            // re-renders them all.
            context.sendBroadcast(
                Intent(context, UzelWidget::class.java)
                    .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids),
            )
        }
    }
}
