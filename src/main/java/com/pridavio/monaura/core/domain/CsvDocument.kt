/*
 * Parsed CSV: canonical column keys and the data rows below them
 */
package com.pridavio.monaura.core.domain

data class CsvDocument(val headers: List<String>, val rows: List<CsvRow>)
