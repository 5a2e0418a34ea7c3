/*
 * Calls the tag view model's refresh each time it is invoked, taking no arguments.
 */
package com.pridavio.monaura.feature.settings

internal class TagRefreshAction(
    private val receiver: TagViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.refresh()
    }
}
