/*
 * Affine map made of a BAffine linear part plus a translation, in the same row-vector form BAffine
 * uses. then composes two maps so that one call to apply does both in order.
 */
package com.pridavio.monaura.feature.transaction.banknote

// 선형 부분 m 뒤에 평행 이동 (tx, ty)를 적용하는 변환.
internal data class BTransform(
    val m: BAffine,
    val tx: Double,
    val ty: Double,
) {
    fun apply(p: BPoint): BPoint {
        val point = m.apply(p)
        return BPoint(point.x + tx, point.y + ty)
    }

    // self를 먼저 적용한 다음 other를 적용하는 변환을 돌려줍니다.
    infix fun then(other: BTransform): BTransform {
        // Example: translation(1,0) then linear(scale(2)) gives tx = 1*2+0+0 = 2, so (0,0) maps to
        // (2,0), the same as applying each in turn.
        val lhs = m
        val rhs = other.m
        return BTransform(
            m = BAffine(
                a = lhs.a * rhs.a + lhs.b * rhs.c,
                b = lhs.a * rhs.b + lhs.b * rhs.d,
                c = lhs.c * rhs.a + lhs.d * rhs.c,
                d = lhs.c * rhs.b + lhs.d * rhs.d,
            ),
            tx = tx * rhs.a + ty * rhs.c + other.tx,
            ty = tx * rhs.b + ty * rhs.d + other.ty,
        )
    }

    companion object {
        fun translation(x: Double, y: Double): BTransform = BTransform(BAffine.identity, x, y)

        fun linear(m: BAffine): BTransform = BTransform(m, 0.0, 0.0)
    }
}
