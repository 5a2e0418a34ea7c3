/*
 * Suspending contract for entering transactions: read the choices for a kind and any existing
 * draft, then save a new or edited transaction, or add a tag.
 */
package com.pridavio.monaura.core.domain

import com.pridavio.monaura.core.model.NewLedgerTransaction
import com.pridavio.monaura.core.model.TransactionKind

interface TransactionEntryRepository {
    suspend fun loadOptions(kind: TransactionKind): TransactionEntryOptions
    suspend fun loadDraft(transactionId: String): NewLedgerTransaction?
    suspend fun create(command: NewLedgerTransaction): String
    suspend fun edit(command: NewLedgerTransaction)
    /**
     * When color is omitted, randomTagColor() is evaluated anew on every call.
     */
    suspend fun createTag(name: String, color: String = randomTagColor()): String
}
