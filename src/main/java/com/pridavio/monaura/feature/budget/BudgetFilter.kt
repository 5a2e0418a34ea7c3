package com.pridavio.monaura.feature.budget

/**
 * File-private, so only declarations in this file can reference these values.
 */
private enum class BudgetFilter {
    ALL,
    ACTIVE,
    ATTENTION,
    PAUSED,
}
