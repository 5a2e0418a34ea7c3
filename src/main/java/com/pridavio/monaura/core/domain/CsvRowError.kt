/*
 * Pairs a row number with the problem found in that row.
 */
package com.pridavio.monaura.core.domain

data class CsvRowError(val row: Int, val problem: CsvProblem)
