/*
 * Currency settings screen state; defaults give no snapshot, no provider name and Loading status.
 */
package com.pridavio.monaura.feature.settings

import com.pridavio.monaura.core.domain.CurrencySettingsSnapshot

data class CurrencyUiState(
  val snapshot: CurrencySettingsSnapshot? = null,
  val status: CurrencyScreenStatus = CurrencyScreenStatus.Loading,
  val providerName: String? = null
)
