/*
 * Holds one parsed link target, where budgetId and date stay null unless a valid one was given.
 */
package com.pridavio.monaura

import java.time.LocalDate

internal data class ExternalNavigation(
    val destination: ExternalDestination,
    val budgetId: String? = null,
    val date: LocalDate? = null,
)
