/*
 * Draws a Knot into a bitmap. It fills the background, stretches both ropes by strain and strokes
 * the right one first. It then redraws a short window of the upper rope at each crossing over a
 * wider stroke in the background colour, so that rope seems to pass on top.
 */
package studio.belromex.uzel.widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import androidx.compose.ui.geometry.Offset
import studio.belromex.uzel.ui.home.Knot
import studio.belromex.uzel.ui.home.LEFT_OVER

/**
 * Рисует узел в битмап для RemoteViews: две верёвки ломаными линиями,
 * перехлёсты поверх — с зазором цвета фона.
 */
internal fun ropeBitmap(
    width: Int,
    height: Int,
    density: Float,
    strain: Float,
    rope: Int,
    bg: Int,
): Bitmap {
    val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    c.drawColor(bg)

    // Тот же игрушечный узел, что на главном экране.
    val h = height.toFloat()
    val knot = Knot(width.toFloat(), h, h / 118f)
    // At density 2, strain 0 gives a 6.4 px stroke and strain 1 gives 8 px.
    val stroke = (3.2f + 0.8f * strain) * density

    val ropePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = rope; style = Paint.Style.STROKE; strokeWidth = stroke
        strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    val gapPaint = Paint(ropePaint).apply {
        // The gap stroke is 1.3 dp wider than the rope, which leaves a thin band of background on
        // each side of the upper rope.
        color = bg; strokeWidth = stroke + 1.3f * density
    }

    // Верхний участок у перехлёста: сначала зазор цвета фона, затем сама верёвка.
    fun drawOver(pts: List<Offset>, at: Int, size: Int) {
        // The window runs from at-2 up to, but not including, min(at+4, size-1), so at=5 with
        // size=20 draws points 3..8.
        val path = pts.subList((at - 2).coerceAtLeast(0), (at + 4).coerceAtMost(size - 1)).toPath()
        c.drawPath(path, gapPaint)
        c.drawPath(path, ropePaint)
    }

    // Натяжение вытягивает каждую верёвку от длины покоя до полной длины.
    val left = knot.left.prefix(knot.leftRest + (knot.left.length - knot.leftRest) * strain)
    val right = knot.right.prefix(knot.rightRest + (knot.right.length - knot.rightRest) * strain)
    c.drawPath(right.toPath(), ropePaint)
    c.drawPath(left.toPath(), ropePaint)

    for ((i, crossing) in knot.crossings.withIndex()) {
        val (li, ri) = crossing
        // A crossing is patched only where the next segment is drawn on both ropes, which also
        // keeps at-2 inside the list in drawOver.
        if (li + 1 < left.size && ri + 1 < right.size) {
            // Past the end of LEFT_OVER, odd crossings put the left rope on top and even ones the
            // right.
            if (LEFT_OVER.getOrElse(i) { i % 2 == 1 }) {
                drawOver(knot.left.points, li, left.size)
            } else {
                drawOver(knot.right.points, ri, right.size)
            }
        }
    }
    for ((first, second) in knot.selfCrossings) {
        if (second + 1 < left.size) drawOver(knot.left.points, first, left.size)
    }

    return bmp
}

private fun List<Offset>.toPath(): Path {
    val p = Path()
    if (isEmpty()) return p
    p.moveTo(this[0].x, this[0].y)
    for (i in 1 until size) p.lineTo(this[i].x, this[i].y)
    return p
}
