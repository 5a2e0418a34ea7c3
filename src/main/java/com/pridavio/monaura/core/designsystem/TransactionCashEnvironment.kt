/*
 * Groups an optional currency repository with flags and a revision; data-class equality compares
 * all four fields.
 */
package com.pridavio.monaura.core.designsystem

import com.pridavio.monaura.core.domain.CustomCurrencyRepository

data class TransactionCashEnvironment(
    val repository: CustomCurrencyRepository?,
    val enabled: Boolean = true,
    val revision: Long = 0,
    val pro: Boolean = false
)
