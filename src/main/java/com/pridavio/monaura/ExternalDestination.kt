/*
 * Lists the six targets that a parsed monaura link can resolve to.
 */
package com.pridavio.monaura

internal enum class ExternalDestination {
    HOME,
    ADD_TRANSACTION,
    BUDGETS,
    BUDGET_DETAIL,
    CALENDAR,
    BACKUP,
}
