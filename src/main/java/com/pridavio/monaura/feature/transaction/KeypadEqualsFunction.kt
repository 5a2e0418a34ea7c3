/*
 * Routes a keypad equals press to the view model as a function with no arguments.
 */
package com.pridavio.monaura.feature.transaction

private class KeypadEqualsFunction(
    private val viewModel: TransactionEntryViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.onKeypadEquals()
    }
}
