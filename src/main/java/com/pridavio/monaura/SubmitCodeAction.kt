/*
 * Single-argument callback that passes the given code string straight to the provider.
 */
package com.pridavio.monaura

internal class SubmitCodeAction(
    private val provider: PurchaseProvider,
) : (String) -> Unit {

    override fun invoke(code: String) {
        provider.submitCode(code)
    }
}
