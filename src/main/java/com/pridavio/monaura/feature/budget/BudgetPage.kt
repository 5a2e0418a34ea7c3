/*
 * Enumerates the four pages of the budget feature.
 */
package com.pridavio.monaura.feature.budget

enum class BudgetPage {
    MANAGEMENT,
    DETAIL,
    TRANSACTIONS,
    FORM,
}
