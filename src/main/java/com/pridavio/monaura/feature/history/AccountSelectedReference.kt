/*
 * Forwards each account id, including null, to the view model's onAccountSelected.
 */
package com.pridavio.monaura.feature.history

internal class AccountSelectedReference(
    private val viewModel: TransactionHistoryViewModel,
) : (String?) -> Unit {
    override fun invoke(accountId: String?) = viewModel.onAccountSelected(accountId)
}
