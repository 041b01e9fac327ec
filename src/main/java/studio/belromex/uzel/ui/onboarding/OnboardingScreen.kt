/*
 * Shows the introductory pages as a horizontal pager, with a skip link above it, a row of
 * indicator dots and a bottom button below it. The pager's page count comes from steps, so adding
 * a Step also adds a page and a dot. The pager state is the only source for the current page: the
 * dots, the button label and the button colours all read currentPage. Both the skip link and the
 * last-page button call onDone, and the screen keeps no completion state of its own.
 */
package studio.belromex.uzel.ui.onboarding

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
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
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import studio.belromex.uzel.R
import studio.belromex.uzel.ui.components.PrimaryButton
import studio.belromex.uzel.ui.components.lerpColor
import studio.belromex.uzel.ui.theme.uzel

/**
 * One page's heading and body text.
 */
internal data class Step(val title: String, val body: String)

/**
 * List order is page order; its size sets the page count and the dot count, and its last index
 * decides when the button finishes.
 */
internal val steps = listOf(
    Step(
        "Узел",
        "Соединение, которое не спрашивает лишнего. Один тап — и трафик идёт по своему маршруту.",
    ),
    Step(
        "Приватность",
        "Мы не держим журналы и не знаем, какие сайты вы открываете. Хранить нечего — значит нечего и отдавать.",
    ),
    Step(
        "Готово",
        "Вставьте ссылку подписки во вкладке «Локации» — узлы появятся сами. Дальше один тап.",
    ),
)

// Иллюстрации страниц, в порядке шагов (см. steps).
internal val art = listOf(
    R.drawable.art_onb_1,
    R.drawable.art_onb_2,
    R.drawable.art_onb_3,
)

@Composable
fun OnboardingScreen(onDone: () -> Unit) {
    /**
     * The pageCount lambda reads steps.size, so the pager follows the list's length.
     */
    val pagerState = rememberPagerState(pageCount = { steps.size })
    val scope = rememberCoroutineScope()
    /**
     * Recomputed on each recomposition; with three steps it is true only when currentPage is 2.
     */
    val isLast = pagerState.currentPage == steps.lastIndex

    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 28.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // «Пропустить» справа, над дорожкой слайдов.
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
            horizontalArrangement = Arrangement.End,
        ) {
            // Clipping before clickable keeps the ripple inside the circle, and padding after
            // clickable widens the touch area.
            Text(
                "Пропустить",
                color = uzel.textSoft,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier
                    .clip(CircleShape)
                    .clickable { onDone() }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            )
        }
        // weight(1f) gives the pager all the height left after the skip row, the dots and the
        // button.
        HorizontalPager(state = pagerState, modifier = Modifier.weight(1f)) { page ->
            OnboardingPageContent(page)
        }
        Row(
            Modifier.padding(bottom = 24.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            steps.indices.forEach { i ->
                val sel = i == pagerState.currentPage
                // The selected dot widens from 7 dp to 22 dp over 260 ms while its height stays 7
                // dp, which marks the current page.
                val w by animateDpAsState(
                    if (sel) 22.dp else 7.dp,
                    animationSpec = tween(260),
                    label = "dot",
                )
                // prog moves between 0 and 1 in step with the width and is passed to lerpColor
                // with hairline and accent.
                val prog by animateFloatAsState(
                    if (sel) 1f else 0f,
                    animationSpec = tween(260),
                    label = "dotColor",
                )
                Box(
                    Modifier.size(w, 7.dp).clip(CircleShape)
                        .background(lerpColor(uzel.hairline, uzel.accent, prog)),
                )
            }
        }
        // The last page shows "Начать" on the accent colour with white text; other pages use the
        // text colour as background, with white content in light theme and background-coloured
        // content in dark theme.
        PrimaryButton(
            text = if (isLast) "Начать" else "Дальше",
            containerColor = if (isLast) uzel.accent else uzel.text,
            contentColor = if (isLast || !uzel.isDark) Color.White else uzel.background,
            modifier = Modifier.padding(bottom = 32.dp),
            onClick = {
                if (isLast) onDone() else scope.launch {
                    // animateScrollToPage suspends, so it runs in the remembered scope; for
                    // example, a press on page 0 animates to page 1.
                    pagerState.animateScrollToPage(pagerState.currentPage + 1)
                }
            },
        )
    }
}
