package com.pridavio.monaura.widgets

import java.math.BigDecimal

/**
 * Everything a widget needs to paint one frame. Amounts are in [currency].
 */
data class WidgetModel(
    val kind: WidgetKind,
    val date: java.time.LocalDate = java.time.LocalDate.now(),
    val currency: String = "CNY",
    /** Accent color name, "gold" by default. */
    val accent: String = "gold",
    val dark: Boolean = false,
    val title: String = "",
    /** Human range/context line. */
    val range: String = "",
    /** Error message; null when the widget has content to show. */
    val error: String? = null,

    // Stat
    val income: BigDecimal = BigDecimal.ZERO,
    val expense: BigDecimal = BigDecimal.ZERO,

    // Trend: (chart key, net amount).
    val points: List<Pair<String, BigDecimal>> = emptyList(),

    // Calendar
    val days: List<WidgetDay> = emptyList(),

    // Budget
    val budgetId: String? = null,
    val limit: BigDecimal = BigDecimal.ZERO,
    val daysLeft: Long = 0,
    val daily: BigDecimal? = null,
    val paused: Boolean = false,
    val ended: Boolean = false,
    val upcoming: Boolean = false,
    val nearLimit: Boolean = false,

    // Quick entry picker + form.
    val draft: WidgetDraft = WidgetDraft(),
    val choices: List<WidgetChoice> = emptyList(),
    /** Display names for the detail step. */
    val categoryName: String = "",
    val accountName: String = "",
    /** Budget picker options. */
    val budgets: List<WidgetChoice> = emptyList(),
)
