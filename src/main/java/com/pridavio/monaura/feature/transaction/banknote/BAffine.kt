package com.pridavio.monaura.feature.transaction.banknote

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

// 2D 서브셋 어파인 변환 [[a, b], [c, d]]. 점은 (a*x + c*y, b*x + d*y).
internal data class BAffine(
    val a: Double,
    val b: Double,
    val c: Double,
    val d: Double,
) {
    /**
     * Points are row vectors times the matrix, so (1, 0) maps to the first row (a, b).
     */
    fun apply(p: BPoint): BPoint = BPoint(
        x = a * p.x + c * p.y,
        y = b * p.x + d * p.y,
    )

    // self에 대각 스케일 prepend: T = diag(sx, sy) * self.
    fun scaledBy(sx: Double, sy: Double): BAffine = BAffine(
        a = a * sx,
        b = b * sx,
        c = c * sy,
        d = d * sy,
    )

    // 첫 행 (a, b)의 부호 있는 각도와 길이로 회전과 균일 스케일을 구합니다.
    val rotation: Double get() = atan2(b, a)
    /**
     * Only the first row is read, so with unequal scales or shear this is the x-axis length alone.
     */
    val uniformScale: Double get() = hypot(a, b)

    companion object {
        val identity = BAffine(1.0, 0.0, 0.0, 1.0)

        fun scale(sx: Double, sy: Double = sx): BAffine = BAffine(sx, 0.0, 0.0, sy)

        fun rotation(angle: Double): BAffine {
            val c = cos(angle)
            val s = sin(angle)
            return BAffine(c, s, -s, c)
        }

        // For example, angle 0 and scale 2 give (2, 0, 0, 2).
        fun rotationScale(angle: Double, scale: Double): BAffine =
            rotation(angle).scaledBy(scale, scale)
    }
}
