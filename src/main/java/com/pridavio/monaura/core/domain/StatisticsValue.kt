/*
 * Holds a Money amount together with the number of records behind it.
 */
package com.pridavio.monaura.core.domain

import com.pridavio.monaura.core.model.Money

data class StatisticsValue(
    val amount: Money,
    val recordCount: Int,
)
