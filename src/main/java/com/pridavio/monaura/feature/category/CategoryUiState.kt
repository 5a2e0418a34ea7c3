/*
 * Category screen state held as one immutable data class.
 */
package com.pridavio.monaura.feature.category

import com.pridavio.monaura.core.domain.CategoryFailureReason
import com.pridavio.monaura.core.domain.CategoryManagementSnapshot

/**
 * Defaults mean an empty snapshot still loading, with no work, refresh, failure or error.
 */
data class CategoryUiState(
    val snapshot: CategoryManagementSnapshot = CategoryManagementSnapshot.Empty,
    val isLoading: Boolean = true,
    val isWorking: Boolean = false,
    val needsRefresh: Boolean = false,
    val loadFailed: Boolean = false,
    val errorReason: CategoryFailureReason? = null,
    val errorMessage: String? = null,
)
