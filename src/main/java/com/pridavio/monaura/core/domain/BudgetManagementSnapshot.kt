/*
 * Pairs managed budgets with their options, and both counts rescan the list on every read.
 */
package com.pridavio.monaura.core.domain

import java.math.RoundingMode

/**
 * For the attention count, spent 80 of amount 100 divides to 0.8000, which is 80.0 percent and
 * meets a threshold of 80; the positive-amount check runs first, so a zero amount is never divided
 * by.
 */
data class BudgetManagementSnapshot(
    val budgets: List<ManagedBudget>,
    val options: BudgetOptions
) {
    val activeCount: Int
        get() = budgets.count { it.status == BudgetStatus.ACTIVE && it.isCurrent }

    // Current active budgets that are overspent or have reached their alert threshold (in percent)
    val attentionCount: Int
        get() = budgets.count { budget ->
            budget.status == BudgetStatus.ACTIVE && budget.isCurrent && (
                budget.spent > budget.amount ||
                    budget.isAlertEnabled && budget.amount.signum() > 0 &&
                    budget.spent.divide(budget.amount, 4, RoundingMode.HALF_UP).toDouble() * 100 >= budget.alertThreshold
                )
        }
}
