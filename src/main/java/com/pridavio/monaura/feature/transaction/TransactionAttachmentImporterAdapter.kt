/*
 * Adapts a suspending Uri-to-attachment function to the TransactionAttachmentImporter interface,
 * so prepare calls that function directly and passes its nullable result through unchanged.
 */
package com.pridavio.monaura.feature.transaction

import android.net.Uri
import kotlin.jvm.internal.FunctionAdapter

private class TransactionAttachmentImporterAdapter(
    private val function: suspend (Uri) -> TransactionAttachment?
) : TransactionAttachmentImporter, FunctionAdapter {
    override fun getFunctionDelegate(): Function<*> = function

    // Adapters are equal when they wrap the same function
    override fun equals(other: Any?): Boolean {
        // Any object that implements both interfaces can match, not just this class, and every
        // other object compares unequal.
        if (other is TransactionAttachmentImporter && other is FunctionAdapter) {
            return functionDelegate == other.functionDelegate
        }
        return false
    }

    /**
     * Uses the same delegate that equals compares, so adapters that are equal also share a hash
     * code.
     */
    override fun hashCode(): Int = functionDelegate.hashCode()

    override suspend fun prepare(uri: Uri): TransactionAttachment? {
        return function(uri)
    }
}
