/*
 * Budget states, each paired with its stored string.
 */
package com.pridavio.monaura.core.domain

enum class BudgetStatus(val storageValue: String) {
    ACTIVE("active"),
    PAUSED("paused"),
}
