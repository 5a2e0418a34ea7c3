/*
 * Options for a CSV import: create missing accounts or categories, skip invalid rows, and the
 * fallback currency.
 */
package com.pridavio.monaura.core.domain

import com.pridavio.monaura.core.model.CurrencyCode

data class CsvImportRules(
    val createMissingAccounts: Boolean = true,
    val createMissingCategories: Boolean = true,
    val skipInvalidRows: Boolean = true,
    val defaultCurrency: CurrencyCode = CurrencyCode.USD
)
