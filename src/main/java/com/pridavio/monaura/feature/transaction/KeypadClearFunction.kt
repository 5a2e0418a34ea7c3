/*
 * Routes a keypad clear press to the view model as a function with no arguments.
 */
package com.pridavio.monaura.feature.transaction

private class KeypadClearFunction(
    private val viewModel: TransactionEntryViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.onKeypadClear()
    }
}
