/*
 * Turns each emitted count into a widget refresh request, ignoring zero and negative counts.
 */
package com.pridavio.monaura.widgets

import kotlinx.coroutines.flow.FlowCollector

internal class RefreshCollector(private val runtime: WidgetRuntime) : FlowCollector<Int> { override suspend fun emit(value: Int) { if (value > 0) runtime.requestRefresh() } }
