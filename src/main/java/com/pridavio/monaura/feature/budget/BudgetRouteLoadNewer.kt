/*
 * Wraps the view model's loadNewer call as a plain no-argument callback.
 */
package com.pridavio.monaura.feature.budget

private class BudgetRouteLoadNewer(
    private val receiver: BudgetViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.loadNewer()
    }
}
