/*
 * Groups account, category and currency choices with a default currency and an accounting month
 * start day that defaults to 1.
 */
package com.pridavio.monaura.core.domain

data class BudgetOptions(
    val accounts: List<TransactionAccountOption>,
    val categories: List<TransactionCategoryOption>,
    val currencyCodes: List<String>,
    val defaultCurrencyCode: String,
    val accountingMonthStartDay: Int = 1
)
