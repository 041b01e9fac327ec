/*
 * Renders the locations list screen from a single AppState snapshot and sends every user choice
 * back through LocationsActions. With no subscription, it shows only a header and the add form.
 * Otherwise it shows the auto card, a ping-test link, the node rows and a card for managing the
 * subscription. Three local states live only in this composition: a reveal counter that fades
 * nodes in one by one, a flag that reopens the add form for replacement, and a flag for the remove
 * dialog. Busy, error and ping-test values come from AppState and only enable, disable or relabel
 * controls here.
 */
package studio.belromex.uzel.ui.locations

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import studio.belromex.uzel.AppState
import studio.belromex.uzel.model.Node
import studio.belromex.uzel.model.Subscription
import studio.belromex.uzel.ui.components.Card
import studio.belromex.uzel.ui.components.FlagChip
import studio.belromex.uzel.ui.components.PrimaryButton
import studio.belromex.uzel.ui.components.SectionLabel
import studio.belromex.uzel.ui.openBot
import studio.belromex.uzel.ui.theme.uzel

/**
 * Экран узлов: подписка, авто-выбор и список узлов с пингом
 * и отметкой выбранного.
 */
@Composable
fun LocationsScreen(state: AppState, actions: LocationsActions) {
    // Read once per composition; null means no subscription has been added, and the list below is
    // cut short in that case.
    val subscription = state.subscription

    // Лесенка входа: при смене подписки (key = url) или числа узлов
    // узлы проявляются по одному с шагом 35 мс.
    var revealed by remember { mutableStateOf(0) }
    // Both the url and the node count are keys, so a refresh that only changes the number of nodes
    // also replays the staggered reveal.
    LaunchedEffect(subscription?.url, state.nodeList.size) {
        revealed = 0
        // The counter climbs one step per node. With 10 nodes, the last row appears after about
        // 350 ms. The effect restarts from zero whenever the url or the number of nodes changes,
        // including when the url becomes null.
        while (revealed < state.nodeList.size) {
            delay(35)
            revealed += 1
        }
    }

    // Keyed on the subscription, so any new subscription value resets this to false and closes a
    // replacement form that is still open.
    var showAdd by remember(subscription) { mutableStateOf(false) }
    // This lives outside the LazyColumn because the dialog below is drawn after the list, not as
    // one of its items.
    var confirmRemove by remember { mutableStateOf(false) }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 24.dp, top = 12.dp, end = 24.dp, bottom = 24.dp),
    ) {
        // The header is always the first item, with or without a subscription.
        item { SubscriptionHeader(subscription) }

        // нет подписки или идёт замена — показываем форму добавления
        if (subscription == null || showAdd) {
            item {
                // The error is passed only when there is no subscription; otherwise the
                // subscription card shows it, so it never appears twice. A null onCancel hides the
                // cancel button when there is nothing to go back to.
                AddSubscription(
                    busy = state.subBusy,
                    error = state.subError.takeIf { subscription == null },
                    onCancel = if (subscription != null) {
                        { showAdd = false }
                    } else null,
                    onSubmit = { url ->
                        actions.onAddSubscription(url)
                    },
                )
            }
            // Returning from the builder here leaves only the header and form. It also lets the
            // compiler treat the subscription as non-null for every item below, including the
            // subscription card.
            if (subscription == null) return@LazyColumn
            // Reached only while replacing an existing subscription, so the hint sits between the
            // form and the nodes that are still shown.
            item { HintRow() }
        }

        item { AutoCard(state, onClick = { actions.onPickAuto() }) }
        item {
            Spacer(Modifier.height(8.dp))
            // While a ping test is running (pingTest non-null), the link is greyed out and ignores
            // taps, so a second test cannot start on top of it.
            GhostAction("Проверить пинг", enabled = state.pingTest == null, onClick = actions.onMeasure)
        }

        val nodeList = state.nodeList
        // Rows are keyed by node id, so each row keeps its own visibility state when the list is
        // reordered, for example after a ping test. Lazy lists need these keys to be unique.
        items(nodeList, key = { it.id }) { node ->
            val index = nodeList.indexOf(node)
            // The position comes from indexOf, so a row shows once the counter passes it. For
            // example, with revealed at 3, rows 0, 1 and 2 are visible and the rest are still
            // hidden.
            AnimatedVisibility(visible = index < revealed, enter = fadeIn()) {
                // A row is marked only for a manual choice. In auto mode, no row is marked even if
                // the best node has the same id; the auto card carries the mark instead.
                NodeRow(
                    node = node,
                    selected = state.selection?.auto == false &&
                        state.selection?.node?.id == node.id,
                    testing = state.pingTest != null,
                    onClick = { actions.onPickNode(node) },
                )
            }
        }

        // карточка подписки: обновление, замена, удаление
        item {
            Spacer(Modifier.height(18.dp))
            // The smart cast from the early return above makes the subscription non-null here.
            // Replace only flips the local flag, and remove only opens the dialog.
            SubscriptionCard(
                subscription = subscription,
                busy = state.subBusy,
                error = state.subError,
                onRefresh = { actions.onRefresh() },
                onReplace = { showAdd = true },
                onRemove = { confirmRemove = true },
            )
        }
    }

    // The confirm button clears the flag before calling onRemove, so the dialog closes in the same
    // click that starts the removal.
    if (confirmRemove) {
        AlertDialog(
            onDismissRequest = { confirmRemove = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmRemove = false; actions.onRemove()
                }) { Text("Убрать") }
            },
            dismissButton = {
                TextButton(onClick = { confirmRemove = false }) { Text("Отмена") }
            },
            title = { Text("Убрать подписку?") },
            text = { Text("Узлы и выбор пропадут. Добавите ссылку заново — вернётся всё.") },
            shape = RoundedCornerShape(24.dp),
            containerColor = uzel.surface,
        )
    }
}

// MARK: — форма добавления

@Composable
private fun AddSubscription(
    busy: Boolean,
    error: String?,
    onCancel: (() -> Unit)?,
    onSubmit: (String) -> Unit,
) {
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    // The remember call has no key, so typed text survives recomposition but is lost once the form
    // leaves the composition, for example after a cancel.
    var url by remember { mutableStateOf("") }

    Card(Modifier.fillMaxWidth(), padding = 18.dp) {
        Text("Добавить подписку", style = MaterialTheme.typography.titleMedium, color = uzel.text)
        Spacer(Modifier.height(6.dp))
        Text(
            text = "Ссылку выдаёт наш Telegram-бот @sample_access_bot — там же 3 дня бесплатно и продление. Вставьте её сюда: узлы подтянутся сами.",
            style = MaterialTheme.typography.bodyMedium, color = uzel.textSoft,
        )

        Spacer(Modifier.height(10.dp))
        // openBot receives the Android context to start whatever opens the bot; this form only
        // supplies that context.
        GhostButton("Открыть бота и получить ссылку", Modifier.fillMaxWidth()) {
            openBot(context)
        }

        Spacer(Modifier.height(14.dp))
        // The field is disabled while a download is busy, so the text cannot change under a
        // request that is already running.
        OutlinedTextField(
            value = url,
            onValueChange = { url = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            placeholder = { Text("vless://… или https://…") },
            maxLines = 4,
            minLines = 2,
            shape = RoundedCornerShape(18.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = uzel.text, unfocusedTextColor = uzel.text,
                cursorColor = uzel.accent,
                focusedBorderColor = uzel.accent, unfocusedBorderColor = uzel.hairline,
            ),
        )

        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            GhostButton("Вставить из буфера", Modifier.weight(1f)) {
                // A paste replaces the whole field with the trimmed clipboard text; an empty
                // clipboard, with null text, leaves the field unchanged.
                clipboard.getText()?.text?.let { url = it.trim() }
            }
            if (onCancel != null) {
                GhostButton("Отмена", Modifier.weight(0.6f)) { onCancel() }
            }
        }

        Spacer(Modifier.height(12.dp))
        // Enabled only for non-blank text when not busy, and it passes the field's text as it
        // stands. The label switches to a loading message while busy.
        PrimaryButton(
            text = if (busy) "Скачиваем узлы…" else "Добавить",
            enabled = url.isNotBlank() && !busy,
            onClick = { onSubmit(url) },
        )

        // The error fades in and out instead of appearing at once; orEmpty keeps the text non-null
        // during the fade-out.
        AnimatedVisibility(visible = error != null, enter = fadeIn(), exit = fadeOut()) {
            Text(
                text = error.orEmpty(),
                modifier = Modifier.padding(top = 10.dp),
                style = MaterialTheme.typography.bodyMedium, color = uzel.textSoft,
            )
        }
    }
}

// MARK: — карточка подписки

@Composable
private fun SubscriptionCard(
    subscription: Subscription,
    busy: Boolean,
    error: String?,
    onRefresh: () -> Unit,
    onReplace: () -> Unit,
    onRemove: () -> Unit,
) {
    SectionLabel("Подписка")
    Spacer(Modifier.height(8.dp))
    Card(Modifier.fillMaxWidth(), padding = 18.dp) {
        Text(subscription.host, style = MaterialTheme.typography.titleMedium, color = uzel.text)
        Spacer(Modifier.height(2.dp))
        // The count is taken from the subscription's own node list, not from state.nodeList.
        Text(
            text = "Узлов: ${subscription.nodes.size} · обновлено ${updatedLabel(subscription.updatedAt)}",
            style = MaterialTheme.typography.bodyMedium, color = uzel.textSoft,
        )

        AnimatedVisibility(visible = error != null, enter = fadeIn(), exit = fadeOut()) {
            Text(
                text = error.orEmpty(),
                modifier = Modifier.padding(top = 10.dp),
                style = MaterialTheme.typography.bodyMedium, color = uzel.textSoft,
            )
        }

        Spacer(Modifier.height(14.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Refresh and replace are both disabled while busy, and the refresh label changes to
            // show that work is in progress.
            GhostButton(
                if (busy) "Обновляем…" else "Обновить", Modifier.weight(1f), enabled = !busy, onClick = onRefresh,
            )
            GhostButton("Заменить", Modifier.weight(1f), enabled = !busy, onClick = onReplace)
        }

        Spacer(Modifier.height(10.dp))
        // The remove link is not a GhostButton; it is clickable text that only asks for
        // confirmation through onRemove.
        Text(
            text = "Убрать подписку",
            modifier = Modifier.clip(CircleShape).clickable(onClick = onRemove)
                .padding(horizontal = 8.dp, vertical = 6.dp),
            style = MaterialTheme.typography.labelLarge, color = uzel.action,
        )
    }
}

/**
 * A timestamp of zero or less shows a dash. Otherwise the label is picked by elapsed milliseconds:
 * 150_000 gives 2 minutes, 7_200_000 gives 2 hours, and a day or more gives a short Russian
 * day-and-month date. A timestamp in the future makes the difference negative, which falls into
 * the "just now" case.
 */
private fun updatedLabel(at: Long): String {
    if (at <= 0L) return "—"
    val ago = System.currentTimeMillis() - at
    return when {
        ago < 60_000 -> "только что"
        ago < 3_600_000 -> "${ago / 60_000} мин назад"
        ago < 86_400_000 -> "${ago / 3_600_000} ч назад"
        else -> SimpleDateFormat("d MMM", Locale("ru")).format(Date(at))
    }
}

// MARK: — авто

@Composable
private fun AutoCard(state: AppState, onClick: () -> Unit) {
    // The card is highlighted only when the current selection is in auto mode, whatever bestNode
    // is.
    val best = state.bestNode
    val active = state.selection?.auto == true
    Card(
        modifier = Modifier.fillMaxWidth(),
        background = if (active) uzel.accentSoft else uzel.surface,
        border = if (active) uzel.accent else uzel.hairline,
        onClick = onClick,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Авто — лучший узел", style = MaterialTheme.typography.titleMedium, color = uzel.text)
                Spacer(Modifier.height(2.dp))
                Text(
                    text = when {
                        // There are three cases: no best node, a best node with no measured ping
                        // (city only), and a best node with a ping (city and milliseconds).
                        best == null -> "Пока нет узлов"
                        best.ping == null -> "Сейчас это ${best.city}"
                        else -> "Сейчас это ${best.city} · ${best.ping} мс"
                    },
                    style = MaterialTheme.typography.bodyMedium, color = uzel.textSoft,
                )
            }
            SelectedMark(active)
        }
    }
}

@Composable
private fun NodeRow(
    node: Node,
    selected: Boolean,
    testing: Boolean,
    onClick: () -> Unit,
) {
    // Highlight colours and the border follow the same selected flag as the check mark, so all
    // three always change together.
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        radius = 20.dp,
        background = if (selected) uzel.accentSoft else uzel.surface,
        padding = 16.dp,
        border = if (selected) uzel.accent else uzel.hairline,
        onClick = onClick,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            FlagChip(node.flag)
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(node.city, style = MaterialTheme.typography.titleMedium, color = uzel.text)
                Spacer(Modifier.height(2.dp))
                // The transport suffix is added only for nodes that have an xhttpLink; otherwise
                // only the country is shown.
                Text(
                    text = node.country + if (node.xhttpLink != null) " · Vision, XHTTP" else "",
                    style = MaterialTheme.typography.bodyMedium, color = uzel.textSoft,
                )
            }
            Spacer(Modifier.width(12.dp))
            Column(horizontalAlignment = Alignment.End) {
                // While a test runs, every row shows an ellipsis, even rows that already have a
                // ping. Only an unmeasured ping outside a test gets the softer colour.
                Text(
                    text = when {
                        testing -> "…"
                        node.ping == null -> "—"
                        else -> "${node.ping} мс"
                    },
                    style = MaterialTheme.typography.bodyLarge,
                    color = if (node.ping == null && !testing) uzel.textSoft else uzel.text,
                )
                Spacer(Modifier.height(6.dp))
                SelectedMark(selected)
            }
        }
    }
}

@Composable
private fun SelectedMark(selected: Boolean) {
    // The fixed 24 dp box holds the space even when no mark is shown, so the row's text does not
    // shift when the mark appears.
    Box(
        modifier = Modifier.size(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        AnimatedVisibility(
            visible = selected,
            enter = scaleIn(tween(200)) + fadeIn(tween(200)),
        ) {
            CheckIcon()
        }
    }
}

@Composable
private fun GhostAction(text: String, enabled: Boolean, onClick: () -> Unit) {
    // Clipping to a circle before clickable keeps the touch ripple inside the rounded shape; the
    // colour drops to soft when disabled.
    Text(
        text = text,
        modifier = Modifier
            .clip(CircleShape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        style = MaterialTheme.typography.labelLarge,
        color = if (enabled) uzel.accent else uzel.textSoft,
    )
}

@Composable
private fun GhostButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // The modifier order matters: clip, then background, then clickable, so the ripple and the
    // fill share the rounded corners. The padding is applied inside the touch area.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(uzel.surfaceMuted)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            style = MaterialTheme.typography.labelLarge,
            color = if (enabled) uzel.text else uzel.textSoft,
        )
    }
}

@Composable
private fun SubscriptionHeader(subscription: Subscription?) {
    Column(Modifier.padding(bottom = 18.dp)) {
        Text("Локации", style = MaterialTheme.typography.headlineLarge, color = uzel.text)
        Spacer(Modifier.height(4.dp))
        // The subtitle shows the host and node count once a subscription exists, or an invitation
        // to add one.
        Text(
            text = subscription?.let { "${it.host} · узлов: ${it.nodes.size}" }
                ?: "Добавьте ссылку подписки — узлы появятся здесь",
            style = MaterialTheme.typography.bodyMedium, color = uzel.textSoft,
        )
    }
}

@Composable
private fun HintRow() {
    Text(
        text = "Пока новая ссылка не загрузится, остаются текущие узлы.",
        modifier = Modifier.padding(horizontal = 4.dp, vertical = 12.dp),
        style = MaterialTheme.typography.bodyMedium, color = uzel.textSoft,
    )
}

@Composable
private fun CheckIcon() {
    // The 22 dp accent circle fits inside SelectedMark's 24 dp box; the icon's description gives
    // screen readers a label for the mark.
    Box(
        Modifier.size(22.dp).clip(CircleShape).background(uzel.accent),
        contentAlignment = Alignment.Center,
    ) {
        Icon(Icons.Filled.Check, contentDescription = "Выбрано", tint = uzel.surface, modifier = Modifier.size(15.dp))
    }
}
