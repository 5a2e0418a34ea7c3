/*
 * Wraps removePhoto on the view model as a no-argument callback.
 */
package com.pridavio.monaura.feature.main

private class ProfileRemovePhotoAction(
    private val viewModel: ProfileIdentityViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.removePhoto()
    }
}
