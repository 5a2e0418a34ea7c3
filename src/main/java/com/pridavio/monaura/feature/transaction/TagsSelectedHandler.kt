/*
 * Forwards each selected tag set unchanged to the view model's onTagsSelected.
 */
package com.pridavio.monaura.feature.transaction

private class TagsSelectedHandler(
    private val receiver: TransactionEntryViewModel
) : (Set<String>) -> Unit {
    override fun invoke(value: Set<String>) {
        receiver.onTagsSelected(value)
    }
}
