package com.pridavio.monaura.feature.history

/**
 * This passes a category id and forwards null unchanged.
 */
internal class CategorySelectedReference(
    private val viewModel: TransactionHistoryViewModel,
) : (String?) -> Unit {
    override fun invoke(categoryId: String?) = viewModel.onCategorySelected(categoryId)
}
