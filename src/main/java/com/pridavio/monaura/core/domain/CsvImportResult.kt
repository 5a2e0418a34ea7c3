/*
 * Row counts, per-row errors and the new accounts, categories and subcategories of one import
 */
package com.pridavio.monaura.core.domain

data class CsvImportResult(
    val total: Int,
    val imported: Int,
    val errors: List<CsvRowError>,
    val newAccounts: List<String>,
    val newCategories: List<String>,
    val newSubcategories: List<String>
)
