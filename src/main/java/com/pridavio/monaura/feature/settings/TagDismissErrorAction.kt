/*
 * Wraps the tag view model's error dismissal as a no-argument callback object.
 */
package com.pridavio.monaura.feature.settings

internal class TagDismissErrorAction(
    private val receiver: TagViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.dismissError()
    }
}
