package studio.belromex.uzel.ui.home

import androidx.compose.ui.geometry.Offset

/**
 * Сам узел, рассчитанный из размера холста. [left]/[right] — верёвки;
 * [leftRest]/[rightRest] — длина каждой верёвки до её отметки по x; [crossings] — где левая пересекает
 * правую, [selfCrossings] — где левая пересекает сама себя.
 */
class Knot(width: Float, height: Float, unit: Float) {

    val left: Rope
    val right: Rope
    val leftRest: Float
    val rightRest: Float
    val crossings: List<Pair<Int, Int>>
    val selfCrossings: List<Pair<Int, Int>>

    init {
        // Кривая задана в мировых координатах: x и y умножаются на unit, а начало (0, 0)
        // попадает в точку (mainX, mainY).
        val mainX = width / 2f
        // Аргумент для leftRope/rightRope: полуширина холста в единицах unit плюс 8.
        val span = mainX / unit + 8f
        // The origin sits 6 units below the canvas centre.
        val mainY = height / 2f + 6f * unit
        left = Rope(place(mainX, unit, mainY, leftRope(span)))
        right = Rope(place(mainX, unit, mainY, rightRope(span)))

        leftRest = left.lengthUntilX(LEFT_REST_X * unit + mainX, forward = true)
        rightRest = right.lengthUntilX(mainX + unit * RIGHT_REST_X, forward = false)

        // Где левая пересекает правую: пары (индекс отрезка левой, индекс отрезка правой),
        // отсортированные по левому индексу.
        val lp = left.points
        val rp = right.points
        val cx = ArrayList<Pair<Int, Int>>()
        // Every left segment is tested against every right one; a rope with fewer than two points
        // gives no pairs.
        for (i in 0 until lp.size - 1) for (j in 0 until rp.size - 1) {
            if (crosses(lp[i], lp[i + 1], rp[j], rp[j + 1])) cx += i to j
        }
        cx.sortBy { it.first }
        crossings = cx

        // Самопересечения левой верёвки: сравниваются только отрезки, отстоящие
        // друг от друга не меньше чем на minGap индексов (соседние не в счёт).
        val minGap = 3
        val sc = ArrayList<Pair<Int, Int>>()
        // Starting at i + minGap skips neighbouring segments, which share endpoints and could
        // otherwise register as crossings.
        for (i in 0 until lp.size - 1) for (j in i + minGap until lp.size - 1) {
            if (crosses(lp[i], lp[i + 1], lp[j], lp[j + 1])) sc += i to j
        }
        selfCrossings = sc
    }

    /**
     * Example: with unit 10 and mainX 200, curve point (1, -2) lands at (210, mainY - 20).
     */
    private fun place(mx: Float, u: Float, my: Float, s: Array<Offset>): List<Offset> =
        curve(s).map { p -> Offset(p.x * u + mx, p.y * u + my) }
}
