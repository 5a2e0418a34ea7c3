/*
 * Exposes createTag as a three-argument function object, passing both strings and the String
 * callback through in the same order.
 */
package com.pridavio.monaura.feature.transaction

private class CreateTagHandler(
    private val receiver: TransactionEntryViewModel
) : (String, String, (String) -> Unit) -> Unit {
    override fun invoke(first: String, second: String, third: (String) -> Unit) {
        receiver.createTag(first, second, third)
    }
}
