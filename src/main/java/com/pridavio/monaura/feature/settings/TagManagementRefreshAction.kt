/*
 * Exposes the tag view model's refresh as a no-argument callback object.
 */
package com.pridavio.monaura.feature.settings

internal class TagManagementRefreshAction(
    private val receiver: TagViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.refresh()
    }
}
