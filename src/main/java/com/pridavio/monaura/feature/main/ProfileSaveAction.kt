/*
 * Wraps save on the view model as a no-argument callback.
 */
package com.pridavio.monaura.feature.main

private class ProfileSaveAction(
    private val viewModel: ProfileIdentityViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.save()
    }
}
