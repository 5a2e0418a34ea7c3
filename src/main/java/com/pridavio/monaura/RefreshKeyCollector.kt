/*
 * Flow collector that bumps the shared refresh key for each positive emission; zero or negative
 * values are ignored.
 */
package com.pridavio.monaura

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.flow.FlowCollector

internal class RefreshKeyCollector(
    private val refreshKey: MutableIntState,
) : FlowCollector<Int> {

    override suspend fun emit(value: Int) {
        if (value > 0) {
            refreshKey.intValue = refreshKey.intValue + 1
        }
    }
}
