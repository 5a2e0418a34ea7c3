/*
 * A standalone ViewModelStore owner whose store its users clear explicitly on dispose.
 */
package com.pridavio.monaura

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

internal class OverlayViewModelStoreOwner : ViewModelStoreOwner {
    override val viewModelStore = ViewModelStore()
}
