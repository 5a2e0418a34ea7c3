package com.pridavio.monaura.feature.main.earnings

/** Mutable state of a single body animated on the earnings screen. */
class EarningsBody(
  val id: Long,
  val key: String,
  val mesh: String,
  val x: Float,
  val z: Float,
  val yaw: Float,
  val born: Long,
  val coin: Boolean,
  val depthScale: Float = 1f,
  val minor: Long = 0L,
) {
  var exchangeReleasedAt: Long = 0L
  /**
   * NaN until a height is recorded; every comparison with NaN is false, so check isNaN first.
   */
  var lastY: Float = Float.NaN
  var downwardSpeed: Float = 0f
  var impactPlayed: Boolean = false
  var landed: Boolean = false
}
