/*
 * Adapts the view model's error dismissal to a plain no-argument callback.
 */
package com.pridavio.monaura.feature.category

internal class CategoryDismissErrorAction(
    private val viewModel: CategoryViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissError()
    }
}
