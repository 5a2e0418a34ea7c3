/*
 * Forwards each keypad operator, given as a single character, to the view model's operator
 * handler.
 */
package com.pridavio.monaura.feature.transaction

private class KeypadOperatorFunction(
    private val viewModel: TransactionEntryViewModel
) : (Char) -> Unit {
    override fun invoke(operator: Char) {
        viewModel.onKeypadOperator(operator)
    }
}
