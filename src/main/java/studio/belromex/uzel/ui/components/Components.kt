package studio.belromex.uzel.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import studio.belromex.uzel.ui.theme.uzel

/** Скруглённая карточка; [accent] — полоса слева у карточки, которая просит внимания. */
@Composable
fun Card(
    modifier: Modifier = Modifier,
    radius: Dp = 24.dp,
    background: Color = uzel.surface,
    padding: Dp = 20.dp,
    border: Color? = null,
    accent: Color? = null,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(radius)
    Column(
        modifier
            .clip(shape)
            .background(background)
            .then(if (border != null) Modifier.border(1.dp, border, shape) else Modifier)
            .then(if (accent != null) Modifier.drawBehind { drawRect(accent, size = Size(5.dp.toPx(), size.height)) } else Modifier)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(padding),
        content = content,
    )
}

/** Кнопка «назад» + заголовок экрана поверх вкладок. */
@Composable
fun BackHeader(title: String, onBack: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .clickable(onClick = onBack),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Назад", tint = uzel.text)
        }
        Spacer(Modifier.width(8.dp))
        Text(title, style = MaterialTheme.typography.headlineLarge, color = uzel.text)
    }
}

/** Флаг узла в круглой плашке. */
@Composable
fun FlagChip(flag: String, size: Dp = 36.dp) {
    Box(
        Modifier.size(size).clip(CircleShape).background(uzel.surfaceMuted),
        contentAlignment = Alignment.Center,
    ) {
        Text(flag, fontSize = (size.value * 0.48f).sp)
    }
}

/** Главная кнопка во всю ширину. */
@Composable
fun PrimaryButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    containerColor: Color = uzel.accent,
    contentColor: Color = MaterialTheme.colorScheme.onPrimary,
    onClick: () -> Unit,
) {
    Box(
        modifier
            .fillMaxWidth()
            .height(56.dp)
            .clip(RoundedCornerShape(28.dp))
            .background(if (enabled) containerColor else uzel.surfaceMuted)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, style = MaterialTheme.typography.labelLarge, color = if (enabled) contentColor else uzel.textSoft)
    }
}

/** Мелкая подпись над карточкой. */
@Composable
fun SectionLabel(text: String) {
    Text(
        text.uppercase(),
        modifier = Modifier.padding(start = 4.dp),
        style = MaterialTheme.typography.labelSmall,
        color = uzel.textSoft,
    )
}

/** Число, у которого каждый сменившийся знак прокатывается снизу. */
@Composable
fun RollingNumber(text: String, style: TextStyle, color: Color) {
    Row(Modifier.clearAndSetSemantics { this.text = AnnotatedString(text) }) {
        text.forEach { ch ->
            AnimatedContent(
                targetState = ch,
                transitionSpec = {
                    (slideInVertically(tween(260)) { it } + fadeIn(tween(260)))
                        .togetherWith(slideOutVertically(tween(260)) { -it } + fadeOut(tween(200)))
                },
                label = "digit",
            ) { c -> Text(c.toString(), style = style, color = color) }
        }
    }
}

fun lerpColor(a: Color, b: Color, t: Float): Color = lerp(a, b, t)
