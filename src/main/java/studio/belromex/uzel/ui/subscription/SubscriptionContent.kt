/*
 * Shows a fixed subscription tariff list inside the caller's Column: a heading, four PlanRow
 * calls, each with a period and a price label, and a closing note, all as hardcoded strings.
 */
package studio.belromex.uzel.ui.subscription

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import studio.belromex.uzel.ui.theme.uzel

/**
 * Содержимое карточки с тарифами подписки.
 */
@Composable
fun ColumnScope.SubscriptionContent() {
    Text("Тарифы", color = uzel.text, style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(10.dp))
    PlanRow("3 дня", "бесплатно, один раз")
    PlanRow("1 месяц", "100 ₽")
    // Monthly figures are typed by hand and must match the totals: 270 ₽ / 3 = 90 ₽ and 960 ₽ / 12
    // = 80 ₽.
    PlanRow("3 месяца", "270 ₽ · 90 ₽/мес")
    PlanRow("12 месяцев", "960 ₽ · 80 ₽/мес")
    Spacer(Modifier.height(10.dp))
    Text(
        "Без лимита трафика и скорости. Приведи друга — получишь дни: кнопка " +
            "«Пригласить друга» в боте.",
        color = uzel.textSoft,
        style = MaterialTheme.typography.bodyMedium
    )
}
