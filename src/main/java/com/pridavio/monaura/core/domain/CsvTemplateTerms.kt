/*
 * Localized header labels plus one sample income row and one expense row.
 */
package com.pridavio.monaura.core.domain

data class CsvTemplateTerms(val headers: List<String>, val income: List<String>, val expense: List<String>)
