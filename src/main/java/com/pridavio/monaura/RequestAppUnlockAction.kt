/*
 * Wraps the activity's app-unlock request as a no-argument callback object.
 */
package com.pridavio.monaura

internal class RequestAppUnlockAction(
    private val activity: MainActivity,
) : () -> Unit {

    override fun invoke() {
        activity.requestAppUnlock()
    }
}
