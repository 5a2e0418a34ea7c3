/*
 * Immutable state for the custom currency screen; only the selected currency has no default.
 */
package com.pridavio.monaura.feature.customcurrency

import com.pridavio.monaura.core.domain.CustomCurrencyStorageUsage
import com.pridavio.monaura.core.model.CurrencyCode

/**
 * Defaults describe an idle screen with zero storage usage, no pending upload and no error.
 */
data class CustomCurrencyUiState(
    val selectedCurrency: CurrencyCode,
    val customizedIds: Set<String> = emptySet(),
    val storageUsage: CustomCurrencyStorageUsage = CustomCurrencyStorageUsage(0, 0L),
    val pendingUpload: PendingCurrencyUpload? = null,
    val isWorking: Boolean = false,
    val errorVisible: Boolean = false,
)
