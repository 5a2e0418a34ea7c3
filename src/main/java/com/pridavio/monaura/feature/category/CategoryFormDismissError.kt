/*
 * Turns the view model's dismissError into a no-argument callback, so a form can clear its shown
 * error just by invoking this object.
 */
package com.pridavio.monaura.feature.category

import com.pridavio.monaura.core.designsystem.EntityMediaViewModel

internal class CategoryFormDismissError(
    private val viewModel: EntityMediaViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissError()
    }
}
