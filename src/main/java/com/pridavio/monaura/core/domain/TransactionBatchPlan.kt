package com.pridavio.monaura.core.domain

import com.pridavio.monaura.core.model.TransactionKind

/**
 * Inputs for one batch operation: the selected IDs, the action with its
 * optional target, and the versions of the affected transactions.
 */
data class TransactionBatchPlan(
    val selectedIds: Set<String>,
    val action: TransactionBatchAction,
    val targetId: String? = null,
    val versions: Map<String, Long>,
    val categoryKind: TransactionKind? = null,
    val accountCurrency: String? = null,
    val sourceAccounts: List<String> = emptyList()
) {
    /**
     * Counts versions entries, not selectedIds, so selected IDs without a version entry are not
     * counted.
     */
    val affectedCount: Int get() = versions.size
}
