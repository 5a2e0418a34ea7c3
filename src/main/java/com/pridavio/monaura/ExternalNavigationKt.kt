/*
 * Turns intents into checked monaura navigation targets. View links are kept only when
 * parseExternalNavigation can map them, and a separate gate decides when a target may be used.
 */
package com.pridavio.monaura

import android.content.Intent
import android.net.Uri
import java.time.LocalDate
import java.util.UUID

internal fun parseExternalNavigation(value: String?): ExternalNavigation? {
    // Any exception thrown while parsing becomes null, and the inner return exits the whole
    // function.
    return runCatching {
        val uri = value?.let(Uri::parse) ?: return null
        if (!uri.scheme.equals("monaura", ignoreCase = true) ||
            uri.userInfo != null ||
            uri.port != -1 ||
            uri.path.orEmpty() !in listOf("", "/")
        ) {
            return null
        }
        if (uri.fragment != null) return null

        when (uri.host?.lowercase()) {
            "home" -> ExternalNavigation(ExternalDestination.HOME)
            "add-transaction" -> ExternalNavigation(ExternalDestination.ADD_TRANSACTION)
            "budget-management" -> ExternalNavigation(ExternalDestination.BUDGETS)
            "budget-detail" -> {
                // The id must appear exactly once and equal its canonical UUID form, ignoring
                // case. For example, 1-2-3-4-5 parses but does not match, so the link falls back
                // to BUDGETS.
                val budgetId = uri.getQueryParameters("id").singleOrNull()?.let { candidate ->
                    runCatching { UUID.fromString(candidate).toString() }.getOrNull()
                        ?.takeIf { it.equals(candidate, ignoreCase = true) }
                }
                ExternalNavigation(
                    destination = if (budgetId == null) ExternalDestination.BUDGETS else ExternalDestination.BUDGET_DETAIL,
                    budgetId = budgetId,
                )
            }
            "statistics-calendar" -> {
                // A missing, repeated or non-ISO date still opens the calendar, with a null date.
                val date = uri.getQueryParameters("date").singleOrNull()?.let {
                    runCatching { LocalDate.parse(it) }.getOrNull()
                }
                ExternalNavigation(destination = ExternalDestination.CALENDAR, date = date)
            }
            "backup" -> ExternalNavigation(ExternalDestination.BACKUP)
            else -> null
        }
    }.getOrNull()
}

internal fun externalNavigationUri(intent: Intent): String? = when (intent.action) {
    "com.pridavio.monaura.REMINDER_OPEN" -> NAVIGATION_ADD_TRANSACTION_URI
    Intent.ACTION_VIEW -> intent.dataString?.takeIf { parseExternalNavigation(it) != null }
    else -> null
}

internal fun canConsumeExternalNavigation(
    startupReady: Boolean,
    locked: Boolean,
    editing: Boolean,
): Boolean = startupReady && !locked && !editing

private const val NAVIGATION_ADD_TRANSACTION_URI = "monaura://add-transaction"
