/*
 * Requests one category's detail for one transaction kind, within the half-open window from
 * startInclusive up to endExclusive.
 */
package com.pridavio.monaura.feature.history

import com.pridavio.monaura.core.model.TransactionKind
import java.time.Instant

data class CategoryDetailRequest(
    val categoryId: String,
    val title: String,
    val kind: TransactionKind,
    val startInclusive: Instant,
    val endExclusive: Instant,
)
