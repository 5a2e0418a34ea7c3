/*
 * Daily receipt screen state; the defaults mean loading, with no snapshot and no error.
 */
package com.pridavio.monaura.feature.main

data class DailyReceiptUiState(
    val snapshot: DailyReceiptSnapshot? = null,
    val isLoading: Boolean = true,
    val errorMessage: String? = null,
)
