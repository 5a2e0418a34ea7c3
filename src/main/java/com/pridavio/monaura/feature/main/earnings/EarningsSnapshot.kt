/*
 * Captures one computed earnings state for a day, with elapsed progress as a fraction.
 */
package com.pridavio.monaura.feature.main.earnings

import java.time.LocalDate

data class EarningsSnapshot(
  val minor: Long,
  val days: Int,
  val phase: EarningsPhase,
  val elapsed: Int,
  val remaining: Int,
  val untilStart: Int,
  val duration: Int,
  val day: LocalDate,
) {
  /**
   * Zero duration gives 0; 270 of 540 gives 0.5.
   */
  val fraction: Float
    get() = if (duration == 0) 0f else (elapsed.toFloat() / duration).coerceIn(0f, 1f)
}
