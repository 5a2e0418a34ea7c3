/*
 * Separates expense from income categories, each with its own stored string.
 */
package com.pridavio.monaura.core.domain

/**
 * Managed category type.
 */
enum class ManagedCategoryType(
    val storageValue: String,
) {
    EXPENSE("expense"),
    INCOME("income"),
}
