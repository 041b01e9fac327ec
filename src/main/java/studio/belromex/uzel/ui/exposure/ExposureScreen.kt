/*
 * Shows a comparison of what a website learns about the user's connection, with two side-by-side
 * cards: one for the direct result and one for the result through Uzel, each listing address,
 * country, city and provider. The screen only reads AppState. It reports actions through the
 * onBack, onConnect and onCheck callbacks, and the caller turns those into state changes.
 * ExposureCard builds each card from a nullable Exposure, where null means no answer yet. Field
 * and Divider draw the rows inside each card.
 */
package studio.belromex.uzel.ui.exposure

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import studio.belromex.uzel.AppState
import studio.belromex.uzel.model.Exposure
import studio.belromex.uzel.ui.components.BackHeader
import studio.belromex.uzel.ui.components.Card
import studio.belromex.uzel.ui.components.PrimaryButton
import studio.belromex.uzel.ui.theme.uzel

@Composable
fun ExposureScreen(
    state: AppState,
    onBack: () -> Unit,
    onConnect: () -> Unit,
    onCheck: () -> Unit,
) {
    // «Через Узел» показываем только при активном подключении.
    val via = if (state.connected) state.exposureVia else null
    // При входе на экран и при каждой смене подключения заново проверяем, что видит сайт.
    LaunchedEffect(state.connected) { onCheck() }
    // Padding is applied after verticalScroll, so it scrolls with the content instead of staying
    // fixed around the viewport.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(start = 24.dp, top = 12.dp, end = 24.dp, bottom = 32.dp),
    ) {
        BackHeader("Что видит сайт", onBack)
        Spacer(Modifier.height(6.dp))
        Text(
            "Любой сайт получает адрес, откуда вы пришли, и по нему узнаёт страну, город и провайдера.",
            style = MaterialTheme.typography.bodyMedium,
            color = uzel.textSoft,
        )
        Spacer(Modifier.height(24.dp))

        // Both cards take weight(1f), so they split the row width equally after the 12.dp gap.
        // Alignment.Top keeps their tops level when one card grows taller from a wrapped value.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            ExposureCard(
                "Без Узла",
                state.exposureDirect,
                uzel.action,
                Modifier.weight(1f),
            )
            // Because via is null while disconnected, this card shows placeholders and a grey dot
            // even if state still holds an older exposureVia.
            ExposureCard("Через Узел", via, uzel.accent, Modifier.weight(1f))
        }

        Spacer(Modifier.height(12.dp))
        run {
            // Статус проверки; по нажатию проверка запускается заново, если она сейчас не идёт.
            val statusText = when {
                // Busy is tested first, so a running check hides an existing error message until
                // the check ends.
                state.exposureBusy -> "Спрашиваем у сайта…"
                state.exposureError != null -> state.exposureError
                else -> "Проверить ещё раз"
            }
            // The colour depends only on whether an error is set, not on the busy flag.
            val statusColor = if (state.exposureError != null) uzel.action else uzel.accent
            // Clipping before clickable gives the ripple a circular shape, and padding after
            // clickable makes the padded area tappable. Disabling the click while busy keeps taps
            // from starting a second check during a running one.
            Text(
                text = statusText,
                style = MaterialTheme.typography.labelLarge,
                color = statusColor,
                modifier = Modifier
                    .clip(CircleShape)
                    .clickable(enabled = !state.exposureBusy, onClick = onCheck)
                    .padding(horizontal = 12.dp, vertical = 6.dp),
            )
            Spacer(Modifier.height(12.dp))
        }

        // Once connected, this button disappears and the LaunchedEffect keyed on state.connected
        // runs the new check.
        if (!state.connected) {
            PrimaryButton("Включить и сравнить", onClick = onConnect)
            Spacer(Modifier.height(12.dp))
        }

        Card(Modifier.fillMaxWidth(), padding = 18.dp, content = HowItWorksCardContent)
    }
}

@Composable
private fun ExposureCard(title: String, data: Exposure?, dotColor: Color, modifier: Modifier = Modifier) {
    // Кружок-бейдж: серый пока не проверено, цветной — когда пришёл ответ.
    val dot by animateColorAsState(
        targetValue = if (data != null) dotColor else uzel.hairline,
        animationSpec = tween(300),
        label = "dot",
    )
    Card(modifier, background = uzel.surface, padding = 16.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(8.dp).clip(CircleShape).background(dot))
            Spacer(Modifier.width(8.dp))
            Text(title, style = MaterialTheme.typography.titleMedium, color = uzel.text)
        }
        Spacer(Modifier.height(14.dp))
        // Each row reads through data?, so a null Exposure gives four placeholder rows. Dividers
        // sit only between rows, three in all.
        Field("Адрес", data?.ip)
        Divider()
        Field("Страна", data?.country)
        Divider()
        Field("Город", data?.city)
        Divider()
        Field("Провайдер", data?.isp)
    }
}

@Composable
private fun Field(label: String, value: String?) {
    Column(Modifier.padding(vertical = 8.dp)) {
        Text(label, style = MaterialTheme.typography.labelSmall, color = uzel.textSoft)
        Spacer(Modifier.height(2.dp))
        Text(
            text = value ?: "— — —",
            style = MaterialTheme.typography.bodyLarge,
            color = if (value != null) uzel.text else uzel.textSoft,
        )
    }
}

@Composable
private fun Divider() {
    // A full-width 1.dp Box filled with the hairline colour draws the separator line.
    Box(
        Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(uzel.hairline),
    )
}
