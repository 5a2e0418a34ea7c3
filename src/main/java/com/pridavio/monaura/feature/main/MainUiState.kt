/*
 * Holds the main screen's snapshot, loading flag and optional error text; the defaults describe a
 * load in progress with an empty snapshot.
 */
package com.pridavio.monaura.feature.main

import com.pridavio.monaura.core.domain.MainSnapshot

data class MainUiState(
    val snapshot: MainSnapshot = MainSnapshot.Empty,
    val isLoading: Boolean = true,
    val errorMessage: String? = null
)
