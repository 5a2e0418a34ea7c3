/*
 * Forwards each String it receives unchanged to the view model's onCategorySelected.
 */
package com.pridavio.monaura.feature.transaction

private class CategorySelectedHandler(
    private val receiver: TransactionEntryViewModel
) : (String) -> Unit {
    override fun invoke(value: String) {
        receiver.onCategorySelected(value)
    }
}
