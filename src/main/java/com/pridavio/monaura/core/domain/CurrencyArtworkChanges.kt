/*
 * Keeps a process-wide counter that changed() raises by one, so observers collecting revision
 * learn that something changed.
 */
package com.pridavio.monaura.core.domain

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object CurrencyArtworkChanges {
    private val mutableRevision = MutableStateFlow(0L)
    val revision: StateFlow<Long> = mutableRevision.asStateFlow()

    fun changed() {
        // Compare-and-set retry loop, so every concurrent call still adds exactly one.
        while (true) {
            val current = mutableRevision.value
            if (mutableRevision.compareAndSet(current, current + 1L)) return
        }
    }
}
