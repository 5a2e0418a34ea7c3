/*
 * Holds the monthly amount, currency, workdays, daily start and end minutes and three display
 * toggles.
 */
package com.pridavio.monaura.feature.main.earnings

import com.pridavio.monaura.core.model.CurrencyCode
import java.math.BigDecimal

data class EarningsSettings(
  val monthly: BigDecimal,
  val currency: CurrencyCode,
  val weekdays: Set<Int> = setOf(1, 2, 3, 4, 5),
  val start: Int = 9 * 60,
  val end: Int = 18 * 60,
  val sound: Boolean = true,
  val hidden: Boolean = false,
  val coins: Boolean = true,
) {
  /**
   * The defaults give 540 to 1080; a window crossing midnight, such as 1320 to 360, fails because
   * end must exceed start.
   */
  val valid: Boolean
    get() =
      monthly.signum() > 0 &&
        monthly <= BigDecimal("999999999.99") &&
        weekdays.isNotEmpty() &&
        weekdays.all { it in 1..7 } &&
        start in 0..1439 &&
        end in 0..1439 &&
        end > start
}
