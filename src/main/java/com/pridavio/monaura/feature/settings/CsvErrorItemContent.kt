/*
 * Adds one lazy-list item per import error, each an accented warning row combining the error's row
 * number and its problem text.
 */
package com.pridavio.monaura.feature.settings

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.WarningAmber
import androidx.compose.ui.res.stringResource
import com.pridavio.monaura.core.domain.CsvImportResult

/** One warning row per import error. */
internal fun LazyListScope.csvErrorItems(result: CsvImportResult) {
    // Passes whether the item is first and last; one error makes both flags true, and an empty
    // error list adds no items.
    itemsIndexed(result.errors) { index, error ->
        CsvResultRow(
            stringResource(R.string.csv_error_row, error.row) + ": " + csvProblemText(error.problem),
            Icons.Rounded.WarningAmber,
            index == 0,
            index == result.errors.lastIndex,
            accent = true,
        )
    }
}
