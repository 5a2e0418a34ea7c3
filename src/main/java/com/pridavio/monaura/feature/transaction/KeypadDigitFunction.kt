/*
 * Forwards each keypad digit, given as a string, to the view model's digit handler.
 */
package com.pridavio.monaura.feature.transaction

private class KeypadDigitFunction(
    private val viewModel: TransactionEntryViewModel
) : (String) -> Unit {
    override fun invoke(digit: String) {
        viewModel.onKeypadDigit(digit)
    }
}
