/*
 * Wraps dismissError on the view model as a no-argument function value.
 */
package com.pridavio.monaura.feature.main

private class ProfileDismissErrorAction(
    private val viewModel: ProfileIdentityViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissError()
    }
}
