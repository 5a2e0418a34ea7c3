/*
 * Forwards a list of ordered ids, unchanged, to the view model's reorder call.
 */
package com.pridavio.monaura.feature.budget

private class BudgetRouteReorder(
    private val receiver: BudgetViewModel,
) : (List<String>) -> Unit {
    override fun invoke(orderedIds: List<String>) {
        receiver.reorder(orderedIds)
    }
}
