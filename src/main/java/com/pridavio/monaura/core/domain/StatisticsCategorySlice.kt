/*
 * Describes one category's share of a statistics period: display hints, transaction kind and
 * amount, with an optional custom icon path.
 */
package com.pridavio.monaura.core.domain

import com.pridavio.monaura.core.model.TransactionKind
import java.math.BigDecimal

data class StatisticsCategorySlice(
    val categoryId: String?,
    val name: String,
    val systemIdentifier: String?,
    val icon: String?,
    val color: String?,
    val kind: TransactionKind,
    val amount: BigDecimal,
    val customIconPath: String? = null
)
