/*
 * Requests a widget refresh whenever Room invalidates the transactions table or any extra table
 * passed in.
 */
package com.pridavio.monaura.widgets

import androidx.room.InvalidationTracker

internal class TransactionsObserver(private val runtime: WidgetRuntime, other: Array<String>) : InvalidationTracker.Observer("transactions", *other) { override fun onInvalidated(tables: Set<String>) = runtime.requestRefresh() }
