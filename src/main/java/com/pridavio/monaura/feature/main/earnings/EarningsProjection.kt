package com.pridavio.monaura.feature.main.earnings

import kotlin.math.pow
import kotlin.ranges.coerceAtLeast

internal object EarningsProjection {
  /**
   * Planes scale with distance: at 2, near is 0.5 and far is 3.5.
   */
  fun near(distance: Float): Float = distance * 0.25f
  fun far(distance: Float): Float = distance + 1.5f

  // Smallest offset that stays resolvable by a depth buffer of the given bit depth at this distance.
  fun clearance(distance: Float, depthBits: Int): Float {
    val near = near(distance)
    val far = far(distance)
    // Depth bits below 16 count as 16, and the result never drops under 4e-5.
    return maxOf(
      4e-5f,
      (far - near) / (far * near) * (distance + 0.5f).pow(2) /
        (2.0.pow(depthBits.coerceAtLeast(16)) - 1).toFloat() * 3 / 0.67f,
    )
  }
}
