/*
 * Builds the home screen from an AppState snapshot: a header with a settings button, a dial on a
 * dotted backdrop, error and status text, a session timer with traffic figures, and a card for the
 * chosen node. User actions are only passed on through the callbacks given to HomeScreen. The
 * private helpers turn state into text (statusHint, elapsed), draw the backdrop (dotField) or pick
 * a card layout (LocationCard). The timer block appears only while state.connected is true and
 * animates in and out.
 */
package studio.belromex.uzel.ui.home

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import studio.belromex.uzel.AppState
import studio.belromex.uzel.AppViewModel
import studio.belromex.uzel.R
import studio.belromex.uzel.model.ConnectionState
import studio.belromex.uzel.model.Node
import studio.belromex.uzel.ui.components.Card
import studio.belromex.uzel.ui.components.FlagChip
import studio.belromex.uzel.ui.components.RollingNumber
import studio.belromex.uzel.ui.theme.uzel

@Composable
fun HomeScreen(
    state: AppState,
    onToggle: () -> Unit,
    onOpenLocations: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenExposure: () -> Unit,
) {
    // Read here during composition so that the layout and drawBehind lambdas below can use these
    // values.
    val haptics = LocalHapticFeedback.current
    val hairline = uzel.hairline
    val density = LocalDensity.current

    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Шапка: логотип, название и кнопка настроек.
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // In the dark theme the mark is tinted with the text colour; in the light theme no
            // filter is applied and it is drawn in its own colours.
            Image(
                painter = painterResource(R.drawable.mark),
                contentDescription = null,
                modifier = Modifier.height(18.dp),
                colorFilter = if (uzel.isDark) ColorFilter.tint(uzel.text) else null,
            )
            Spacer(Modifier.size(10.dp))
            Text(
                "Узел",
                color = uzel.text,
                style = MaterialTheme.typography.headlineMedium,
            )
            // Takes up all remaining row width, which pushes the settings button to the right
            // edge.
            Spacer(Modifier.weight(1f))
            // A 44 dp circle serves as the touch target for a 22 dp icon; clipping comes before
            // clickable so the press ripple is round.
            Box(
                Modifier.size(44.dp).clip(CircleShape).clickable(onClick = onOpenSettings),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Outlined.Settings,
                    contentDescription = "Настройки",
                    tint = uzel.textSoft,
                    modifier = Modifier.size(22.dp),
                )
            }
        }

        // Shares free height with the weight(1f) spacer above the location card in a 0.7 to 1
        // ratio, so the dial sits above centre: with 170 dp free, 70 dp go here and 100 dp go
        // below.
        Spacer(Modifier.weight(.7f))

        // Кнопка-узел на точечном фоне. Фон шире колонки на 48 dp и заезжает
        // под боковые отступы экрана.
        Box(
            Modifier
                .fillMaxWidth()
                .layout { measurable, constraints ->
                    val pad = with(density) { 48.dp.roundToPx() }
                    // The child is forced to exactly the available width plus 48 dp; with a 312 dp
                    // column it is measured at 360 dp.
                    val wider = measurable.measure(
                        constraints.copy(
                            minWidth = constraints.maxWidth + pad,
                            maxWidth = constraints.maxWidth + pad,
                        ),
                    )
                    // Reporting only the original width keeps the column's layout unchanged, and
                    // shifting the child left by half the extra width makes it overhang 24 dp on
                    // each side, the same as the screen padding.
                    layout(constraints.maxWidth, wider.height) {
                        wider.placeRelative(-pad / 2, 0)
                    }
                }
                .drawBehind { dotField(hairline) },
            contentAlignment = Alignment.Center,
        ) {
            // The haptic tick fires before onToggle, so the touch is felt whatever the toggle then
            // does.
            NodeDial(
                state = state.connection,
                onClick = {
                    haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    onToggle()
                },
            )
        }

        Spacer(Modifier.height(18.dp))

        // Ошибка движка показывается над подсказкой о состоянии.
        state.error?.let { err ->
            Text(
                err,
                color = uzel.action,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(6.dp))
        }
        Text(
            statusHint(state),
            color = uzel.textSoft,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(6.dp))
        // Clipping before clickable gives a rounded ripple, and padding after clickable makes the
        // touch area larger than the text.
        Text(
            "Что видит сайт →",
            color = uzel.accent,
            style = MaterialTheme.typography.labelLarge,
            modifier = Modifier
                .clip(CircleShape)
                .clickable(onClick = onOpenExposure)
                .padding(horizontal = 12.dp, vertical = 6.dp),
        )

        // Entering takes longer than leaving: 400 ms fade-in with a 320 ms expand, against a 160
        // ms fade-out with a 240 ms shrink.
        AnimatedVisibility(
            visible = state.connected,
            enter = fadeIn(tween(400)) + expandVertically(tween(320)),
            exit = fadeOut(tween(160)) + shrinkVertically(tween(240)),
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Spacer(Modifier.height(20.dp))
                RollingNumber(
                    elapsed(state.sessionSeconds),
                    MaterialTheme.typography.displayLarge,
                    uzel.text,
                )
                Spacer(Modifier.height(18.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(28.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Metric("Приём", "${AppViewModel.formatSpeed(state.traffic.down)} Мбит/с")
                    Metric("Отдача", "${AppViewModel.formatSpeed(state.traffic.up)} Мбит/с")
                    // If no ping value is known, a dash is shown instead of a number.
                    Metric("Отклик", state.traffic.ping?.let { "$it мс" } ?: "—")
                }
            }
        }

        Spacer(Modifier.weight(1f))

        LocationCard(state, onOpenLocations)
        Spacer(Modifier.height(16.dp))
    }
}

/** Поле точек вокруг центра: у центра точек нет, дальше от него они
 *  постепенно проявляются. */
private fun DrawScope.dotField(color: Color) {
    // Dots sit on a 20 dp grid that starts at fixed negative offsets from the top-left corner
    // rather than at the centre, and it reaches past the box by 72 dp on each side and by 62% of
    // its height above and below.
    val step = 20.dp.toPx()
    val radius = 1.1.dp.toPx()
    val margin = 72.dp.toPx()
    val vMargin = size.height * 0.62f
    val center = Offset(size.width / 2f, size.height / 2f)
    val solid = size.width * 0.44f   // в этом радиусе от центра точек нет
    val reach = size.width * 0.92f
    var y = -vMargin
    while (y <= size.height + vMargin) {
        var x = -margin
        while (x <= size.width + margin) {
            val d = (Offset(x, y) - center).getDistance()
            // t is 0 at the inner radius and 1 at the outer one. With a width of 400, solid is 176
            // and reach is 368; a dot 272 away gets t = 96 / 192 = 0.5 and alpha 0.275.
            val t = (d - solid) / (reach - solid)
            // Dots with t at or below 0.02 are skipped, so the clear zone is slightly larger than
            // solid; beyond reach the alpha stays capped at 0.55.
            if (t > 0.02f) {
                drawCircle(color, radius, Offset(x, y), alpha = t.coerceAtMost(1f) * .55f)
            }
            x += step
        }
        y += step
    }
}

@Composable
private fun Metric(label: String, value: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = uzel.text, style = MaterialTheme.typography.titleMedium)
        Text(label, color = uzel.textSoft, style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
private fun LocationCard(state: AppState, onOpenLocations: () -> Unit) {
    val sel = state.selection
    // With no selection, only the prompt card is drawn, and the early return skips the node layout
    // that needs sel.node.
    if (sel == null) {
        // Узел ещё не выбран — карточка-подсказка.
        Card(
            Modifier.fillMaxWidth(),
            radius = 18.dp,
            accent = uzel.accent,
            onClick = onOpenLocations,
        ) {
            Text(
                "Добавить ссылку подписки",
                color = uzel.text,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        return
    }
    val node: Node = sel.node
    Card(Modifier.fillMaxWidth(), radius = 18.dp, onClick = onOpenLocations) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            FlagChip(node.flag, size = 42.dp)
            Spacer(Modifier.size(14.dp))
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                // Automatic selection is marked by an "Авто" prefix before the city name.
                Text(
                    if (sel.auto) "Авто · ${node.city}" else node.city,
                    color = uzel.text,
                    style = MaterialTheme.typography.titleMedium,
                )
                // The country is always shown, and the ping is appended only when the node has
                // one, for example "Country · 48 мс".
                Text(
                    buildString {
                        append(node.country)
                        node.ping?.let { append(" · $it мс") }
                    },
                    color = uzel.textSoft,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Icon(
                Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                contentDescription = "Сменить локацию",
                tint = uzel.textSoft,
                modifier = Modifier.size(22.dp),
            )
        }
    }
}

/**
 * The when expression covers all four connection states; only Off also depends on whether a node
 * is selected.
 */
private fun statusHint(state: AppState): String = when (state.connection) {
    ConnectionState.Off ->
        if (state.selection == null) "Сначала нужна ссылка подписки"
        else "Нажми узел, чтобы подключиться"
    ConnectionState.Connecting -> "Ищем самый тихий маршрут…"
    ConnectionState.On -> "Трафик идёт через ${state.selection?.node?.city}"
    ConnectionState.Disconnecting -> "Закрываем туннель…"
}

/**
 * Hours appear only from 3600 seconds up and are not zero-padded: 3725 gives "1:02:05", while 125
 * gives "02:05".
 */
private fun elapsed(total: Int): String {
    val s = total % 60
    val m = total / 60 % 60
    val h = total / 3600
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
}
