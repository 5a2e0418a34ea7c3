/*
 * Axis-aligned rectangle given by origin and size. Its empty value has an infinite x, and union
 * returns the other rectangle when one side is empty, so bounds can be built up by unioning from
 * nullRect. applying maps the four corners through a BTransform and returns their bounding box.
 */
package com.pridavio.monaura.feature.transaction.banknote

// 원점 (x, y)와 폭/높이로 나타낸 사각형.
internal data class BRect(val x: Double, val y: Double, val width: Double, val height: Double) {
    val minX: Double get() = x
    val minY: Double get() = y
    val maxX: Double get() = x + width
    val maxY: Double get() = y + height
    val midX: Double get() = x + width / 2
    val midY: Double get() = y + height / 2

    // x가 무한대이면 빈(null) 사각형으로 취급합니다.
    val isNull: Boolean get() = x.isInfinite()

    /**
     * Example: (0,0,2,2) with (1,1,3,1) gives origin (0,0), width max(2,4)-0=4 and height
     * max(2,2)-0=2.
     */
    fun union(other: BRect): BRect {
        if (isNull) return other
        if (other.isNull) return this
        val nx = minOf(minX, other.minX)
        val ny = minOf(minY, other.minY)
        return BRect(nx, ny, maxOf(maxX, other.maxX) - nx, maxOf(maxY, other.maxY) - ny)
    }

    // 각 변을 방향별로 지정해 사각형을 안쪽으로 축소합니다.
    fun inset(top: Double, left: Double, bottom: Double, right: Double): BRect =
        BRect(x + left, y + top, width - left - right, height - top - bottom)

    /**
     * All four corners are needed because under rotation any of them can be the extreme one; the
     * result is the enclosing axis-aligned box.
     */
    fun applying(t: BTransform): BRect {
        val corners = listOf(
            BPoint(minX, minY), BPoint(maxX, minY),
            BPoint(minX, maxY), BPoint(maxX, maxY),
        ).map(t::apply)
        val minCx = corners.minOf { it.x }
        val minCy = corners.minOf { it.y }
        return BRect(
            minCx, minCy,
            corners.maxOf { it.x } - minCx,
            corners.maxOf { it.y } - minCy,
        )
    }

    companion object {
        val nullRect = BRect(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, 0.0, 0.0)
    }
}
