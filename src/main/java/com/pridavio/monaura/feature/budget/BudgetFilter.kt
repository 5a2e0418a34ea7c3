package com.pridavio.monaura.feature.budget

/**
 * The management list filters.
 */
internal enum class BudgetFilter {
    ALL,
    ACTIVE,
    ATTENTION,
    PAUSED,
}
