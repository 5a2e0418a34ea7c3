/*
 * Wraps the view model's loadOlder call as a plain no-argument callback.
 */
package com.pridavio.monaura.feature.budget

private class BudgetRouteLoadOlder(
    private val receiver: BudgetViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.loadOlder()
    }
}
