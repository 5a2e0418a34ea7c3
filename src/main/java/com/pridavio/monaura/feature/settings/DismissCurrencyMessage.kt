/*
 * Wraps the view model's message dismissal as a no-argument callback object.
 */
package com.pridavio.monaura.feature.settings

internal class DismissCurrencyMessage(
    private val receiver: CurrencyManagementViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.dismissMessage()
    }
}
