/*
 * Summarizes budgets as of an instant by counting the active ones, then those near their limit and
 * those over it.
 */
package com.pridavio.monaura.core.domain

import java.math.BigDecimal
import java.time.Instant

data class HomeBudgetSummary(val active: Int, val nearLimit: Int, val overBudget: Int) {
    companion object {
        fun from(budgets: List<ManagedBudget>, now: Instant): HomeBudgetSummary {
            // A budget is active only with ACTIVE status and a start at or before now and an end
            // after now.
            val active = budgets.filter {
                it.status == BudgetStatus.ACTIVE && now >= it.range.startInclusive && now < it.range.endExclusive
            }
            val over = active.count { it.spent > it.amount }
            val near = active.count {
                // Near and over never overlap, because near requires spent ≤ amount. Multiplying
                // spent by 100 avoids division. For amount 200, threshold 80 and spent 160, 16000
                // ≥ 16000, so the budget counts as near.
                it.spent <= it.amount &&
                    it.isAlertEnabled &&
                    it.amount.signum() > 0 &&
                    it.spent.multiply(BigDecimal(100)) >= it.amount.multiply(BigDecimal.valueOf(it.alertThreshold))
            }
            return HomeBudgetSummary(active.size, near, over)
        }
    }
}
