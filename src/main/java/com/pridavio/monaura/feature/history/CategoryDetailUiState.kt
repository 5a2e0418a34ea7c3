/*
 * State for a category detail view, which starts out loading with no detail and no error.
 */
package com.pridavio.monaura.feature.history

import com.pridavio.monaura.core.domain.StatisticsCategoryDetail

data class CategoryDetailUiState(
    val detail: StatisticsCategoryDetail? = null,
    val isLoading: Boolean = true,
    val errorMessage: String? = null,
    val needsExchangeRates: Boolean = false,
)
