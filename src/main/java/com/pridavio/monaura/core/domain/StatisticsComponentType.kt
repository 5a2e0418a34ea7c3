/*
 * Names the statistics screen components by the strings they are stored under.
 */
package com.pridavio.monaura.core.domain

enum class StatisticsComponentType(
    val storageValue: String
) {
    INCOME_EXPENSE_OVERVIEW("incomeExpenseOverview"),
    TREND_CHART("trendChart"),
    CATEGORY_STATISTICS("categoryStatistics");

    companion object {
        val defaultOrder: List<StatisticsComponentType> = entries.toList()

        /**
         * Maps stored strings to entries by storageValue, dropping unknown strings and duplicates;
         * the linked set keeps first-seen order, so [trendChart, x, trendChart] gives
         * {TREND_CHART}.
         */
        fun normalizeHidden(values: Iterable<String>): Set<StatisticsComponentType> {
            return values.mapNotNullTo(linkedSetOf()) { value ->
                entries.firstOrNull { it.storageValue == value }
            }
        }
    }
}
