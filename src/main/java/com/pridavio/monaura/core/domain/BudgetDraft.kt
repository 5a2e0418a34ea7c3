/*
 * Gathers a budget's editable fields into one immutable value, with color and cover change
 * defaulting to null.
 */
package com.pridavio.monaura.core.domain

import java.math.BigDecimal
import java.time.LocalDate

/**
 * Account and category ids are sets, so duplicate ids collapse to one, and callers may leave out
 * the last two fields.
 */
data class BudgetDraft(
    val name: String,
    val amount: BigDecimal,
    val currencyCode: String,
    val period: BudgetPeriod,
    val status: BudgetStatus,
    val accountIds: Set<String>,
    val categoryIds: Set<String>,
    val includeDescendants: Boolean,
    val timeZoneIdentifier: String,
    val isAlertEnabled: Boolean,
    val alertThreshold: Double,
    val notes: String?,
    val customStartDate: LocalDate?,
    val customEndDateInclusive: LocalDate?,
    val color: String? = null,
    val coverChange: BudgetCoverChange? = null
)
