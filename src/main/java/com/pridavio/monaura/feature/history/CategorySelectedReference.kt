package com.pridavio.monaura.feature.history

/**
 * This passes a category name, not an id, and forwards null unchanged.
 */
internal class CategorySelectedReference(
    private val viewModel: TransactionHistoryViewModel,
) : (String?) -> Unit {
    override fun invoke(categoryName: String?) = viewModel.onCategorySelected(categoryName)
}
