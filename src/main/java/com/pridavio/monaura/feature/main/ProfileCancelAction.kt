/*
 * Wraps the view model's cancel call as a no-argument function value.
 */
package com.pridavio.monaura.feature.main

private class ProfileCancelAction(
    private val viewModel: ProfileIdentityViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.cancel()
    }
}
