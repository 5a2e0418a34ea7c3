/*
 * Adapts the view model's refresh to a plain no-argument callback.
 */
package com.pridavio.monaura.feature.category

internal class CategoryRefreshAction(
    private val viewModel: CategoryViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
