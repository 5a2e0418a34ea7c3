/*
 * Defines the suspending tag operations: load the management snapshot, create from a draft
 * (returning a String), update or delete by id, and set the transaction-entry visibility flag.
 */
package com.pridavio.monaura.core.domain

interface TagRepository {
    suspend fun loadManagement(): TagManagementSnapshot

    suspend fun create(draft: TagDraft): String

    suspend fun update(id: String, draft: TagDraft)

    suspend fun delete(id: String)

    suspend fun setShowInTransactionEntry(show: Boolean)
}
