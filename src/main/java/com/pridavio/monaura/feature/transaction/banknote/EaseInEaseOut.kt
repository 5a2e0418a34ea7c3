/*
 * Maps progress in 0..1 to an eased value. It first solves the curve's x(t) = progress for t, then
 * returns y(t), whose inner control points are 0 and 1. Example: progress 0.5 gives t = 0.5
 * exactly, and then y = 0.5.
 */
package com.pridavio.monaura.feature.transaction.banknote

import kotlin.math.abs

/**
 * ease-in-ease-out 三次貝茲曲線（控制點 x 為 0.42 / 0.58）：先用牛頓迭代
 * 由進度反求曲線參數，未收斂時退回二分法。
 */
internal object EaseInEaseOut {
    private const val x1 = 0.42
    private const val x2 = 0.58
    fun value(progress: Double): Double {
        if (progress <= 0) return 0.0; if (progress >= 1) return 1.0
        var guess = progress
        repeat(8) {
            val error = bezier(guess, x1, x2) - progress
            if (abs(error) < 0.0000001) return bezier(guess, 0.0, 1.0)
            val derivative = slope(guess, x1, x2)
            // A near-flat slope would make the Newton step blow up, so that step is skipped.
            if (abs(derivative) < 0.000001) return@repeat
            guess -= error / derivative
        }
        // This bisection is the fallback when Newton's method does not converge.
        var low = 0.0; var high = 1.0; var mid = progress
        repeat(30) {
            val value = bezier(mid, x1, x2)
            if (abs(value - progress) < 0.0000001) return bezier(mid, 0.0, 1.0)
            if (value < progress) low = mid else high = mid
            mid = (low + high) / 2
        }
        return bezier(mid, 0.0, 1.0)
    }
    /**
     * Endpoints 0 and 1 are built in, and only the inner control points vary.
     */
    private fun bezier(t: Double, p1: Double, p2: Double) = 3 * (1 - t) * (1 - t) * t * p1 + 3 * (1 - t) * t * t * p2 + t * t * t
    private fun slope(t: Double, p1: Double, p2: Double) = 3 * (1 - t) * (1 - t) * p1 + 6 * (1 - t) * t * (p2 - p1) + 3 * t * t * (1 - p2)
}
