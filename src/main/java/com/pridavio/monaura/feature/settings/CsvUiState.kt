package com.pridavio.monaura.feature.settings

import com.pridavio.monaura.core.domain.CsvDataException
import com.pridavio.monaura.core.domain.CsvImportResult
import com.pridavio.monaura.core.domain.CsvImportRules
import java.io.File

/**
 * Every observable part of the CSV screen's state. [operation] non-null is how the screen
 * knows work is running.
 */
data class CsvUiState(
    val operation: CsvOperation? = null,
    val count: Int? = null,
    val countFailed: Boolean = false,
    val fileName: String? = null,
    val preview: String = "",
    val rows: Int = 0,
    val rules: CsvImportRules = CsvImportRules(),
    val progress: Int = 0,
    val result: CsvImportResult? = null,
    val error: CsvDataException? = null,
    val shareFile: File? = null,
) {
    /** Work is running. */
    val busy: Boolean get() = operation != null

    /** Fraction of the import that has been processed, or 0 where no row count is known. */
    val importFraction: Float
        get() = if (rows > 0) (progress.toFloat() / rows).coerceIn(0f, 1f) else 0f

    /** The import is still running although every row has been processed. */
    val finishingImport: Boolean
        get() = operation == CsvOperation.IMPORT && rows > 0 && progress >= rows
}
