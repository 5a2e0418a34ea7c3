/*
 * Pure helpers for the budget form. They convert dates to and from UTC-midnight epoch
 * milliseconds, validate and toggle account and category selections, and build a searchable
 * time-zone list. Each function returns a new value and leaves its inputs unchanged, so callers
 * replace their stored sets with the result.
 */
package com.pridavio.monaura.feature.budget

import com.pridavio.monaura.core.domain.TransactionAccountOption
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset

/**
 * Uses UTC, not the device zone, so the round trip through materialDateMillisToLocalDate gives
 * back the same date. For example, 1970-01-02 becomes 86400000.
 */
internal fun LocalDate.toMaterialDateMillis(): Long =
    atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()

internal fun materialDateMillisToLocalDate(value: Long): LocalDate =
    Instant.ofEpochMilli(value).atZone(ZoneOffset.UTC).toLocalDate()

/**
 * Only selected-accounts mode needs at least one id. In any other mode every set passes, even an
 * empty one.
 */
internal fun isBudgetAccountSelectionValid(
    usesSelected: Boolean,
    selected: Set<String>,
): Boolean = !usesSelected || selected.isNotEmpty()

/**
 * Archived accounts stay listed only while they are selected, so an existing choice stays visible
 * and can still be toggled off.
 */
internal fun budgetAccountCandidates(
    values: List<TransactionAccountOption>,
    selected: Set<String>,
): List<TransactionAccountOption> = values.filter { !it.isArchived || it.id in selected }

internal fun toggleBudgetAccount(
    selected: Set<String>,
    id: String,
    usesSelected: Boolean,
): Set<String> = when {
    // Outside selected mode the result is just the tapped account, and the previous set is
    // discarded.
    !usesSelected -> setOf(id)
    id in selected -> selected - id
    else -> selected + id
}

internal fun toggleBudgetCategory(
    selected: Set<String>,
    categoryId: String,
    parentId: String?,
    includeDescendants: Boolean,
): Set<String> = when {
    categoryId in selected -> selected - categoryId
    // Picking a child drops its parent. For example, {food, rent} plus the child groceries of food
    // gives {rent, groceries}.
    includeDescendants && parentId != null -> (selected - parentId) + categoryId
    else -> selected + categoryId
}

/**
 * The current zone stays first whatever the sort order, followed by region-style ids plus UTC and
 * GMT. The query reads underscores as spaces, so "new york" finds America/New_York, and it can
 * filter out the current zone too.
 */
internal fun budgetTimeZoneOptions(
    selected: String,
    query: String,
): List<String> =
    (
        listOf(selected) +
            ZoneId.getAvailableZoneIds()
                .filter { value ->
                    value != selected &&
                        ('/' in value || value == "UTC" || value == "GMT")
                }
                .sorted()
        )
        .filter { zone ->
            query.isBlank() ||
                zone.replace('_', ' ').contains(query.trim(), ignoreCase = true)
        }
