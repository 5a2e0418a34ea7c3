/*
 * Forwards each name string it receives to the view model's name method.
 */
package com.pridavio.monaura.feature.main

private class ProfileNameAction(
    private val viewModel: ProfileIdentityViewModel,
) : (String) -> Unit {
    override fun invoke(name: String) {
        viewModel.name(name)
    }
}
