/*
 * Renders the subscription tab as one scrolling column of cards, reading only `state.subscription`
 * to choose its wording. A null subscription shows a hint and a "get access" label; a non-null one
 * shows its host and a "renew" label. The action card's button hands off to `openBot` with the
 * current Context. `PlanRow` lays out the fixed name/value lines of the plan card.
 */
package studio.belromex.uzel.ui.subscription

import androidx.compose.foundation.background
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import studio.belromex.uzel.AppState
import studio.belromex.uzel.ui.openBot
import studio.belromex.uzel.ui.components.Card
import studio.belromex.uzel.ui.components.PrimaryButton
import studio.belromex.uzel.ui.theme.uzel

/**
 * Вкладка «Подписка». Выдача, оплата и продление идут через Telegram-бота, туда и ведёт кнопка.
 * Если подписка уже есть, показан её хост; если нет — объяснение, куда идти.
 */
@Composable
fun SubscriptionScreen(state: AppState) {
    // Read here because `LocalContext.current` is only readable in composable scope, not inside
    // the `onClick` lambda that later needs it.
    val context = LocalContext.current
    // Padding comes after `verticalScroll`, so it is applied to the scrolled content and scrolls
    // with it rather than framing a fixed viewport.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(start = 24.dp, top = 12.dp, end = 24.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Подписка", color = uzel.text, style = MaterialTheme.typography.headlineLarge)
        Spacer(Modifier.height(4.dp))
        // A non-null subscription with host "example.org" yields "Подключена: example.org"; a null
        // one falls through the elvis to the fixed hint pointing at the Locations tab.
        val subtitle =
            state.subscription?.let { "Подключена: ${it.host}" }
                ?: "Ссылку выдаёт бот, вставляется во вкладке «Локации»"
        Text(subtitle, color = uzel.textSoft, style = MaterialTheme.typography.bodyMedium)

        Spacer(Modifier.height(28.dp))

        // Карточка-действие: бот, отмеченный точкой акцентного цвета.
        Card(modifier = Modifier.fillMaxWidth(), padding = 20.dp) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // Clipping before `background` makes the 10dp fill a circle; reversing the order
                // would paint a square.
                Box(Modifier.size(10.dp).clip(CircleShape).background(uzel.accent))
                Spacer(Modifier.width(10.dp))
                Text("@sample_access_helper", color = uzel.text, style = MaterialTheme.typography.titleMedium)
            }
            Spacer(Modifier.height(10.dp))
            Text(
                text = "Пробный период, оплата и продление — в Telegram-боте. Ссылка одна на все " +
                    "устройства; после продления ничего перевставлять не нужно.",
                color = uzel.textSoft, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(16.dp))
            // Uses the same null check as the subtitle, so label and subtitle always agree; both
            // labels trigger the identical `openBot` call.
            PrimaryButton(
                text = if (state.subscription == null) "Получить доступ в боте" else "Продлить в боте",
                onClick = { openBot(context) },
            )
        }

        Spacer(Modifier.height(16.dp))

        // Что есть в подписке — коротко и по-человечески.
        Card(modifier = Modifier.fillMaxWidth(), padding = 18.dp) {
            Text("В подписке", color = uzel.textSoft, style = MaterialTheme.typography.labelLarge)
            Spacer(Modifier.height(8.dp))
            // These values are literal strings, not read from `state`, so they show the same
            // whether or not a subscription exists.
            PlanRow("Устройств", "до 3")
            PlanRow("Обмен файлами", "до 2 ГБ")
            PlanRow("Скорость", "по настроенному лимиту")
        }

        Spacer(Modifier.height(16.dp))
        Card(modifier = Modifier.fillMaxWidth(), padding = 18.dp) { SubscriptionContent() }
    }
}

/**
 * The name cell takes `weight(1f)` and absorbs all spare width, which pushes the value to the
 * row's right edge; a long name wraps inside its share instead of pushing the value out.
 */
@Composable
internal fun PlanRow(name: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(name, color = uzel.text, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        Text(value, color = uzel.textSoft, style = MaterialTheme.typography.bodyMedium)
    }
}
