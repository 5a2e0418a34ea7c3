/*
 * File-private callback object that forwards to the activity's app-unlock request.
 */
package com.pridavio.monaura

private class RequestAppUnlockPointerAction(
    private val activity: MainActivity,
) : () -> Unit {

    override fun invoke() {
        activity.requestAppUnlock()
    }
}
