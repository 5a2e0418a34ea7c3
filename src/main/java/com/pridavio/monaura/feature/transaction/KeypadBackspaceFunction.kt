/*
 * Routes a keypad backspace press to the view model as a function with no arguments.
 */
package com.pridavio.monaura.feature.transaction

private class KeypadBackspaceFunction(
    private val viewModel: TransactionEntryViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.onKeypadBackspace()
    }
}
