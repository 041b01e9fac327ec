package studio.belromex.uzel.ui.home

import androidx.compose.ui.geometry.Offset

/**
 * Кривая из точек одной верёвки + ДЛИНА ДО КАЖДОЙ ТОЧКИ.
 *
 * Предвычисляется ОДИН РАЗ, так что длина до индекса i — это просто чтение массива,
 * а для части пути [prefix] не нужно заново считать расстояния между точками.
 */
class Rope(val points: List<Offset>) {
    /** [i] = длина кривой от [0] до [i]. [0] = 0. */
    val cumulative: FloatArray = FloatArray(points.size).also { a ->
        for (i in 1 until points.size) a[i] = a[i - 1] + (points[i] - points[i - 1]).getDistance()
    }

    /**
     * Throws on a rope with no points, and so does prefix.
     */
    val length: Float get() = cumulative.last()

    /** Первые [len] пикселей пути, с точной точкой на конце (не «ближайший отсчёт»). */
    fun prefix(len: Float): List<Offset> {
        // Returns the same list, not a copy.
        if (len >= length) return points
        val r = ArrayList<Offset>(points.size)
        r += points[0]
        for (i in 1 until points.size) {
            val c = cumulative[i]
            if (c <= len) { r += points[i]; continue }
            // цель между i-1 и i — берём точку с дробью
            val c0 = cumulative[i - 1]
            // f stays in (0, 1] for non-negative len because c > len ≥ c0; for example, c0 = 10, c
            // = 30 and len = 15 give f = 0.25.
            val f = (len - c0) / (c - c0)
            r += Offset(points[i - 1].x + (points[i].x - points[i - 1].x) * f,
                        points[i - 1].y + (points[i].y - points[i - 1].y) * f)
            break
        }
        return r
    }

    /**
     * Длина пути до первой точки, дошедшей до [x]: при [forward] — с x не меньше [x],
     * иначе — с x не больше [x]. Если такой нет — вся длина.
     */
    fun lengthUntilX(x: Float, forward: Boolean): Float {
        for (i in points.indices) {
            val px = points[i].x
            // Both modes scan from index 0, so a match at the first point gives 0.
            if (if (forward) px >= x else px <= x) return cumulative[i]
        }
        return length
    }
}
