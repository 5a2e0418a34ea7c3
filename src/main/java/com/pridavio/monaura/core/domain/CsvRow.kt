/*
 * One CSV line as a column-to-text map; a missing column reads as an empty string.
 */
package com.pridavio.monaura.core.domain

data class CsvRow(
    val number: Int,
    val fields: Map<String, String>,
    val malformed: Boolean = false
) {
    operator fun get(key: String): String = fields[key].orEmpty()
}
