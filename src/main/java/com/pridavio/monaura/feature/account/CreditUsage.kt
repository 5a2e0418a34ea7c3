/*
 * Reduces a debt and its limit to a single high-usage flag.
 */
package com.pridavio.monaura.feature.account

import java.math.BigDecimal

/** 负债超过正额度的 80% 时视为高额度使用。 */
internal fun isHighCreditUsage(debt: BigDecimal, limit: BigDecimal): Boolean {
    // Example: a limit of 1000 gives a threshold of 800.0, so a debt of 800 is false and 800.01 is
    // true. A zero or negative limit short-circuits to false.
    return limit.signum() > 0 && debt > limit * BigDecimal("0.8")
}
