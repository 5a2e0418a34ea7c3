/*
 * Account, category and tag option lists bundled with a base currency code.
 */
package com.pridavio.monaura.core.domain

data class TransactionHistoryOptions(
    val accounts: List<TransactionAccountOption>,
    val categories: List<TransactionCategoryOption>,
    val tags: List<TransactionTagOption>,
    val baseCurrencyCode: String,
)
