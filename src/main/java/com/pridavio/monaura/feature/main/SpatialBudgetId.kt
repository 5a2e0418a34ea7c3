/*
 * Maps a ManagedBudget to its id string as a reusable function object.
 */
package com.pridavio.monaura.feature.main

import com.pridavio.monaura.core.domain.ManagedBudget

private object SpatialBudgetId : (ManagedBudget) -> String {
    override fun invoke(budget: ManagedBudget) = budget.id
}
