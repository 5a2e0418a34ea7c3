/*
 * Wraps the provider's message clearing as a no-argument callback object.
 */
package com.pridavio.monaura

internal class ClearMessageAction(
    private val provider: PurchaseProvider,
) : () -> Unit {

    override fun invoke() {
        provider.clearMessage()
    }
}
