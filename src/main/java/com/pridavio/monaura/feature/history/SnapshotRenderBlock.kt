/*
 * Packages one transaction snapshot render as a suspend function value that takes a coroutine
 * scope and yields a Result, so a caller can run it without its own error handling.
 */
package com.pridavio.monaura.feature.history

import android.content.Context
import android.graphics.Bitmap

import com.pridavio.monaura.core.domain.CustomCurrencyRepository
import com.pridavio.monaura.core.domain.TransactionHistoryItem

import kotlinx.coroutines.CoroutineScope

private class SnapshotRenderBlock(
    private val context: Context,
    private val item: TransactionHistoryItem,
    private val repository: CustomCurrencyRepository,
    private val palette: TransactionSnapshotPalette
) : suspend (CoroutineScope) -> Result<Bitmap> {
    /**
     * A fresh renderer is built on each call, and any exception it throws becomes a failed Result
     * instead of propagating.
     */
    override suspend fun invoke(scope: CoroutineScope): Result<Bitmap> = runCatching {
        TransactionDetailSnapshotRenderer().render(context, item, repository, palette)
    }
}
