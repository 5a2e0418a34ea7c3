/*
 * Describes one budget as a kotlinx.serialization record of strings, lists and primitives, with no
 * parsing or checks on amount, dates, period or status.
 */
package com.pridavio.monaura.core.model

import kotlinx.serialization.Serializable

/**
 * Only the two custom dates may be null.
 */
@Serializable
data class FixtureBudget(
    val id: String,
    val name: String,
    val amount: String,
    val currencyCode: String,
    val color: String,
    val accountScope: String,
    val accountIds: List<String>,
    val categoryScope: String,
    val categoryIds: List<String>,
    val includeDescendants: Boolean,
    val period: String,
    val timeZoneIdentifier: String,
    val status: String,
    val alertThreshold: Double,
    val isAlertEnabled: Boolean,
    val customStartDate: String?,
    val customEndDate: String?
)
