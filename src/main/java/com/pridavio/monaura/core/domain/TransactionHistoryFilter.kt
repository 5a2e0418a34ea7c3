/*
 * Criteria for a transaction history query. Every default is an empty string, null, an empty set
 * or false, so a bare TransactionHistoryFilter() sets no criterion values.
 */
package com.pridavio.monaura.core.domain

import com.pridavio.monaura.core.model.TransactionKind
import java.time.Instant

data class TransactionHistoryFilter(
    val text: String = "",
    val kind: TransactionKind? = null,
    val accountId: String? = null,
    val categoryId: String? = null,
    val accountIds: Set<String> = emptySet(),
    val categoryIds: Set<String> = emptySet(),
    val includeCategoryDescendants: Boolean = false,
    val statisticsEligibleOnly: Boolean = false,
    val budgetEligibleOnly: Boolean = false,
    val tagIds: Set<String> = emptySet(),
    val startInclusive: Instant? = null,
    val endExclusive: Instant? = null,
    val systemFilter: SystemTransactionFilter? = null,
)
