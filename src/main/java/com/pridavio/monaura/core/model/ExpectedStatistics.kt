/*
 * Serializable span with text start and end bounds, carrying a list of statistics groups.
 */
package com.pridavio.monaura.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ExpectedStatistics(
    val start: String,
    val end: String,
    val byKindAndCurrency: List<ExpectedStatisticsGroup>,
)
