/*
 * Holds the tag settings screen state: a tag management snapshot plus loading, working, refresh
 * and failure flags and details.
 */
package com.pridavio.monaura.feature.settings

import com.pridavio.monaura.core.domain.TagFailureReason
import com.pridavio.monaura.core.domain.TagManagementSnapshot

/**
 * Defaults describe an initial load in progress: empty snapshot, isLoading true, no failure
 * recorded.
 */
data class TagUiState(
    val snapshot: TagManagementSnapshot = TagManagementSnapshot.Empty,
    val isLoading: Boolean = true,
    val isWorking: Boolean = false,
    val needsRefresh: Boolean = false,
    val loadFailed: Boolean = false,
    val failureReason: TagFailureReason? = null,
    val errorMessage: String? = null,
)
