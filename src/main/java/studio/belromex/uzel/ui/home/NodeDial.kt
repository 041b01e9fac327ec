/*
 * Draws the connection button as two ropes on a canvas, with tying progress driven by the
 * connection state. One animated fraction lengthens each rope from its rest length to its full
 * length and also thickens the stroke, while the breathing, press and pop scales are multiplied
 * onto the canvas. The rope geometry comes from a Knot that is built once the canvas size is
 * known. Its crossing index pairs drive drawWeave, which patches each crossing whose segments are
 * already drawn so that one strand seems to pass under the other. The helpers below build control
 * points, smooth them with a Catmull–Rom spline, turn point lists into paths and test whether two
 * segments intersect.
 */
package studio.belromex.uzel.ui.home

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import studio.belromex.uzel.model.ConnectionState
import studio.belromex.uzel.ui.theme.uzel
import kotlin.math.abs
import kotlin.math.sqrt

// Кнопка подключения: две верёвки завязываются в узел, пока туннель включается,
// и развязываются при выключении.
const val STEPS = 5
/**
 * The haptic fires at 2080 ms and the pop rises for 120 ms, so the pop ends at exactly 2200 ms;
 * changing one value without the others moves the pop away from the end of the tie.
 */
private const val TIE_MS = 2200
private const val UNTIE_MS = 1100
private val DIAL_HEIGHT = 220.dp
const val LEFT_REST_X = -34f
const val RIGHT_REST_X = 30f

// Какая нить лежит сверху в i-м пересечении: true — левая; дальше — по чередованию.
val LEFT_OVER = booleanArrayOf(false, true, false, false)

/** Кнопка-узел с подписью состояния. Тап → [onClick]. */
@Composable
fun NodeDial(state: ConnectionState, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Connecting already counts as engaged, so the ropes start tying as soon as the connection
    // starts rather than waiting for On; Disconnecting and Off both untie.
    val engaged = state == ConnectionState.On || state == ConnectionState.Connecting
    // Завязывание медленное, развязывание — вдвое быстрее.
    val tie by animateFloatAsState(
        targetValue = if (engaged) 1f else 0f,
        animationSpec = tween(
            durationMillis = if (engaged) TIE_MS else UNTIE_MS,
            easing = if (engaged) CubicBezierEasing(0.5f, 0f, 0.3f, 1f) else FastOutSlowInEasing,
        ),
        label = "tie",
    )
    // Лёгкая пульсация узла, пока соединение включено.
    val breathe by rememberInfiniteTransition(label = "alive").animateFloat(
        initialValue = 1f, targetValue = 1.02f,
        animationSpec = infiniteRepeatable(tween(1600, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "breath",
    )
    // К концу завязывания — вибрация и короткий «толчок» масштаба.
    val pop = remember { Animatable(1f) }
    val haptic = LocalHapticFeedback.current
    // The effect is keyed by state, so leaving Connecting before 2080 ms cancels the coroutine and
    // no vibration or pop fires for an aborted connect; the pop peaks at 1.03 and then springs
    // back to 1.
    LaunchedEffect(state) {
        if (state == ConnectionState.Connecting) {
            delay(2080)
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            pop.animateTo(1.03f, tween(120))
            pop.animateTo(1f, spring(dampingRatio = 0.55f, stiffness = 400f))
        }
    }
    // При нажатии узел чуть уменьшается.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val press = if (pressed) 0.985f else 1f
    // Breathing applies only in On, so Connecting holds at the press scale; a press while On gives
    // a scale between 0.985 and about 1.005.
    val scale = press * (if (state == ConnectionState.On) breathe else 1f)
    // Цвет верёвок: акцентный, когда соединение включено, иначе цвет текста.
    val ropeColor by animateColorAsState(
        if (state == ConnectionState.On) uzel.accent else uzel.text, tween(350), label = "rope",
    )
    val paper = uzel.background
    // Passed to Knot together with the canvas size; a density change rebuilds the knot through the
    // remember keys below.
    val unitPx = with(LocalDensity.current) { 1.6.dp.toPx() }

    var size by remember { mutableStateOf(IntSize.Zero) }
    val w = size.width
    val h = size.height
    // Stays null until onSizeChanged reports a width, so the first frame draws nothing; a new size
    // or density rebuilds the geometry rather than scaling the old one.
    val knot = remember(w, h, unitPx) { if (w == 0) null else Knot(w.toFloat(), h.toFloat(), unitPx) }

    // With the indication set to null, the only press feedback is the 0.985 shrink.
    Column(
        modifier = modifier.clickable(interactionSource = interaction, indication = null, onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Scale is a draw-layer transform, so onSizeChanged still reports the unscaled layout
        // size, and the pop and breathing never rebuild the knot.
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(DIAL_HEIGHT)
                .onSizeChanged { size = it }
                .scale(pop.value * scale),
        ) {
            val k = knot ?: return@Canvas
            // Толщина верёвки растёт по мере завязывания.
            val sw = 6.5.dp.toPx() + 1.5.dp.toPx() * tie
            // Stroke width goes from 6.5 dp when untied to 8 dp when fully tied, for example 7.25
            // dp at tie 0.5.
            val stroke = Stroke(width = sw, cap = StrokeCap.Round, join = StrokeJoin.Round)
            // Видимая часть каждой верёвки тянется от длины покоя до полной длины.
            val lDrawn = k.left.prefix(k.leftRest + (k.left.length - k.leftRest) * tie)
            // With a rest length of 100 and a full length of 300, tie 0.25 draws a prefix of
            // length 150; at tie 0 only the rest part is shown.
            val rDrawn = k.right.prefix(k.rightRest + (k.right.length - k.rightRest) * tie)
            val lPath = polyline(lDrawn)
            val rPath = polyline(rDrawn)
            // The right rope is drawn first, so the left rope lies on top by default; crossings
            // where the right rope must be above are corrected by drawWeave, which has to run
            // last.
            drawPath(rPath, ropeColor, style = stroke)
            drawPath(lPath, ropeColor, style = stroke)
            // Only point counts of the drawn prefixes are passed in, so the weave patches only
            // those crossings that both strands have reached.
            drawWeave(k, lDrawn.size, rDrawn.size, ropeColor, paper, sw)
        }
        Spacer(Modifier.height(4.dp))
        DialLabel(state)
    }
}

/** Переплетение: в каждом уже нарисованном пересечении верхняя нить рисуется заново
 *  поверх полосы фона шириной «нить + 4dp», так что нижняя уходит под неё. */
private fun DrawScope.drawWeave(k: Knot, lDrawn: Int, rDrawn: Int, rope: Color, paper: Color, sw: Float) {
    val margin = 4.dp.toPx()
    // The paper-coloured cap is 4 dp wider than the rope, which leaves a 2 dp gap on each side of
    // the upper strand.
    val capStroke = Stroke(width = sw + margin, cap = StrokeCap.Round, join = StrokeJoin.Round)
    val ropeStroke = Stroke(width = sw, cap = StrokeCap.Round, join = StrokeJoin.Round)
    fun drawOver(pts: List<Offset>, top: Int, drawn: Int) {
        // кусок нити вокруг пересечения, не дальше нарисованной части
        val a = (top - 2).coerceAtLeast(0)
        // The window runs from two points before to three after the crossing, because subList
        // excludes b; top 10 with drawn 30 takes points 8 to 13. Near the drawn end, b is clipped
        // to drawn − 1 so the patch never shows undrawn rope. Callers require top + 1 < drawn, so
        // b always exceeds a.
        val b = (top + 4).coerceAtMost(drawn - 1)
        val capPath = polyline(pts.subList(a, b))
        // Order matters: the paper colour first erases the lower strand around the crossing, and
        // then the upper strand is redrawn over the gap.
        drawPath(capPath, paper, style = capStroke)    // разрыв нижней нити
        drawPath(capPath, rope, style = ropeStroke)    // верхняя нить
    }
    // Each crossing pairs a left point index a with a right point index b; it is woven only once
    // the point after each index is drawn, that is, once both crossing segments are visible.
    k.crossings.forEachIndexed { i, (a, b) ->
        if (a + 1 < lDrawn && b + 1 < rDrawn) {
            // Crossings 0 to 3 take their value from LEFT_OVER; from 4 onwards, odd indices put
            // the left rope on top, so crossing 4 has the right rope over and crossing 5 the left.
            if (if (i in LEFT_OVER.indices) LEFT_OVER[i] else i % 2 == 1) {
                drawOver(k.left.points, a, lDrawn)      // левая сверху
            } else {
                drawOver(k.right.points, b, rDrawn)     // правая сверху
            }
        }
    }
    // For a self-crossing, the stretch around a is redrawn on top, but only after the segment
    // following b has been drawn.
    k.selfCrossings.forEach { (a, b) ->                  // самопересечения левой
        if (b + 1 < lDrawn) drawOver(k.left.points, a, lDrawn)
    }
}

/**
 * The label text follows the state at once; only its colour animates, over 400 ms against the
 * ropes' 350 ms.
 */
@Composable
private fun DialLabel(state: ConnectionState) {
    val text = when (state) {
        ConnectionState.Off -> "Включить"
        ConnectionState.Connecting -> "Завязываем узел"
        ConnectionState.On -> "Защищено"
        ConnectionState.Disconnecting -> "Развязываем"
    }
    val labelColor by animateColorAsState(
        if (state == ConnectionState.On) uzel.accent else uzel.text, tween(400), label = "label",
    )
    Text(text, style = MaterialTheme.typography.headlineMedium, color = labelColor)
}

// ── геометрия верёвок ─────────────────────────────────────────────────────────

/** Пары чисел (x, y) → массив точек. */
fun pts(vararg xy: Float): Array<Offset> =
    Array(xy.size / 2) { Offset(xy[2 * it], xy[2 * it + 1]) }

/** Опорные точки правой верёвки; [edge] — x её свободного конца. */
fun rightRope(edge: Float): Array<Offset> = pts(
    edge, 9f, edge - 40f, 9f, 80f, 9f, 40f, 9f, 8f, 9f,
    -24f, 9f, -42f, -1f, -48f, -13f, -42f, -25f, -24f, -35f, 8f, -35f,
    40f, -35f, 58f, -43f, 74f, -53f,
)

/** Опорные точки левой верёвки; её свободный конец — в −[edge]. */
fun leftRope(edge: Float): Array<Offset> = pts(
    -edge, -9f, 40f - edge, -9f, -80f, -9f, -50f, -9f, -22f, -9f,
    10f, -12f, 38f, -21f, 52f, -39f, 38f, -59f, 4f, -63f,
    -16f, -53f, -8f, -25f, -6f, 7f, -26f, 23f, -54f, 25f,
)

/** Сглаживает ломаную сплайном Катмулла–Рома: [STEPS] точек на отрезок плюс последняя. */
fun curve(a: Array<Offset>): List<Offset> {
    // The capacity is exact: 14 right-rope points give 13 × 5 + 1 = 66 points, and 15 left-rope
    // points give 71. At least one input point is needed; a single point comes back on its own.
    val out = ArrayList<Offset>((a.size - 1) * STEPS + 1)
    for (i in 0 until a.size - 1) {
        // Clamping reuses each end point as its own neighbour, so the curve starts and ends on the
        // first and last control points.
        val p0 = a[(i - 1).coerceAtLeast(0)]
        val p1 = a[i]
        val p2 = a[i + 1]
        val p3 = a[(i + 2).coerceAtMost(a.size - 1)]
        for (s in 0 until STEPS) {
            // t runs 0, 0.2, 0.4, 0.6, 0.8. At t = 0 the formula gives exactly p1, so each segment
            // starts on its control point and t = 1 is left to the next segment.
            val t = s / STEPS.toFloat()
            val t2 = t * t
            val t3 = t2 * t
            out.add(
                Offset(
                    0.5f * ((2 * p1.x) + (-p0.x + p2.x) * t + (2 * p0.x - 5 * p1.x + 4 * p2.x - p3.x) * t2 +
                        (-p0.x + 3 * p1.x - 3 * p2.x + p3.x) * t3),
                    0.5f * ((2 * p1.y) + (-p0.y + p2.y) * t + (2 * p0.y - 5 * p1.y + 4 * p2.y - p3.y) * t2 +
                        (-p0.y + 3 * p1.y - 3 * p2.y + p3.y) * t3),
                )
            )
        }
    }
    // No t below 1 ever produces the last control point, so it is appended here.
    out.add(a.last())
    return out
}

fun polyline(p: List<Offset>): Path = Path().apply {
    // An empty list gives an empty path, and a single point only moves the pen.
    if (p.isEmpty()) return@apply
    moveTo(p[0].x, p[0].y)
    for (i in 1 until p.size) lineTo(p[i].x, p[i].y)
}

// ── пересечения отрезков ──────────────────────────────────────────────────────

val Offset.distance: Float get() = sqrt(x * x + y * y)

/** Пересекаются ли отрезки a–b и c–d (параллельные — нет). */
fun crosses(a: Offset, b: Offset, c: Offset, d: Offset): Boolean {
    val r = b - a
    val s = d - c
    // This is the cross product of the two directions; near zero means parallel or collinear, and
    // such pairs are rejected even when collinear segments overlap.
    val cross = r.x * s.y - r.y * s.x
    if (abs(cross) < 1e-6f) return false
    // Solves a + t·r = c + u·s. For a = (0,0), b = (2,0), c = (1,−1), d = (1,1): cross is 4, t is
    // 0.5 and u is 0.5, so the segments cross.
    val t = ((c.x - a.x) * s.y - (c.y - a.y) * s.x) / cross  // параметр на a–b
    val u = ((c.x - a.x) * r.y - (c.y - a.y) * r.x) / cross  // параметр на c–d
    // The start of each segment is excluded and the end included, so a point shared by consecutive
    // polyline segments counts once, on the segment that ends there.
    return t > 0f && t <= 1f && u > 0f && u <= 1f
}
