/*
 * Storage operations for CSV export and import; importCsv reports progress as completed and total
 * counts
 */
package com.pridavio.monaura.core.domain

import java.io.Writer

interface CsvDataRepository {
    suspend fun exportCsv(writer: Writer)
    suspend fun count(): Int
    suspend fun importCsv(
        document: CsvDocument,
        rules: CsvImportRules,
        progress: (completed: Int, total: Int) -> Unit
    ): CsvImportResult
}
