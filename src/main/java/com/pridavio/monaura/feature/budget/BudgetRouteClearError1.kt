/*
 * Wraps the view model's clearError call as a plain no-argument callback.
 */
package com.pridavio.monaura.feature.budget

private class BudgetRouteClearError1(
    private val receiver: BudgetViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.clearError()
    }
}
