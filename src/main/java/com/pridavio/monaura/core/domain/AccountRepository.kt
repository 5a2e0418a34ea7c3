/*
 * Declares suspending account persistence: loading the management snapshot or one account's
 * detail, creating, editing, default and archive flags, per-type ordering and deletion.
 */
package com.pridavio.monaura.core.domain

interface AccountRepository {
    suspend fun loadManagement(): AccountManagementSnapshot
    suspend fun loadDetail(id: String): AccountDetailSnapshot?
    suspend fun create(draft: AccountDraft): String
    suspend fun update(id: String, draft: AccountDraft)
    suspend fun setDefault(id: String)
    suspend fun setArchived(id: String, archived: Boolean)
    suspend fun reorder(type: ManagedAccountType, orderedIds: List<String>)
    suspend fun delete(id: String)
}
