/*
 * Wraps a MainViewModel as a no-argument function that calls its refresh.
 */
package com.pridavio.monaura.feature.main

private class RefreshMainViewModel(
    private val receiver: MainViewModel
) : () -> Unit {
    override fun invoke() {
        receiver.refresh()
    }
}
