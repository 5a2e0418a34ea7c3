/*
 * Stores tags in the Room database and keeps the show-in-transaction-entry flag in a separate
 * preference store. Every tag write runs inside one database transaction, so the lookup, the name
 * check, the limit check and the write all see the same tag rows. The shared validate step trims
 * the name, rejects empty or duplicate names among non-deleted tags, and fills a blank colour with
 * a random one. Deletes only set a flag, so deleted rows stay in the table. By default the flag
 * always shows, and proAccess is a lambda that returns true.
 */
package com.pridavio.monaura.core.database

import androidx.room.withTransaction
import com.pridavio.monaura.core.domain.ProAccess
import com.pridavio.monaura.core.domain.TagDraft
import com.pridavio.monaura.core.domain.TagFailureReason
import com.pridavio.monaura.core.domain.TagManagementSnapshot
import com.pridavio.monaura.core.domain.TagRepository
import com.pridavio.monaura.core.domain.randomTagColor
import java.time.Instant
import java.util.UUID

class RoomTagRepository(
    private val database: MonauraDatabase,
    private val preferenceStore: TagPreferenceStore = AlwaysShowTagPreferenceStore,
    private val proAccess: ProAccess = ProAccess { true },
) : TagRepository {
    // Tags and the preference are read one after the other, outside any transaction.
    override suspend fun loadManagement(): TagManagementSnapshot = TagManagementSnapshot(
        tags = database.ledgerDao().activeTags().map { it.toManaged() },
        showInTransactionEntry = preferenceStore.showInTransactionEntry(),
    )

    override suspend fun create(draft: TagDraft): String = database.withTransaction {
        val dao = database.ledgerDao()
        // Validation runs before the limit check, so a bad name fails with its own reason even
        // when the limit is already reached.
        val validatedDraft = validate(draft, excludingId = null, dao = dao)
        // This list holds deleted tags too. The limit counts only live ones, but the new sortOrder
        // goes past every row: with orders 0, 1 and a deleted 4, the new tag gets 5, and with no
        // rows it gets -1 + 1 = 0.
        val existing = dao.allTags()
        // At most 3 active tags without pro access.
        proAccess.requireAddition(existing.count { !it.isDeleted }, 3)
        val now = Instant.now().toEpochMilli()
        val id = UUID.randomUUID().toString()
        dao.insertTags(
            listOf(
                TagEntity(
                    id = id,
                    name = validatedDraft.name,
                    color = validatedDraft.color,
                    sortOrder = (existing.maxOfOrNull(TagEntity::sortOrder) ?: -1) + 1,
                    isDeleted = false,
                    createdAtEpochMillis = now,
                    updatedAtEpochMillis = now,
                ),
            ),
        )
        id
    }

    override suspend fun update(id: String, draft: TagDraft) {
        database.withTransaction {
            val dao = database.ledgerDao()
            // A deleted tag fails as TAG_NOT_FOUND, just like an unknown id.
            val current = dao.allTags().firstOrNull { it.id == id && !it.isDeleted }
                ?: failure(TagFailureReason.TAG_NOT_FOUND, "Tag does not exist")
            // The tag's own id is excluded, so saving it under its current name does not count as
            // a duplicate.
            val validatedDraft = validate(draft, excludingId = id, dao = dao)
            // copy keeps sortOrder, createdAt and the deletion flag unchanged.
            dao.updateTags(
                listOf(
                    current.copy(
                        name = validatedDraft.name,
                        color = validatedDraft.color,
                        updatedAtEpochMillis = Instant.now().toEpochMilli(),
                    ),
                ),
            )
        }
    }

    override suspend fun delete(id: String) {
        database.withTransaction {
            val dao = database.ledgerDao()
            val current = dao.allTags().firstOrNull { it.id == id && !it.isDeleted }
                ?: failure(TagFailureReason.TAG_NOT_FOUND, "Tag does not exist")
            // Once flagged, the tag's name is free again and it no longer counts toward the limit,
            // because both checks skip deleted rows.
            dao.updateTags(
                listOf(current.copy(isDeleted = true, updatedAtEpochMillis = Instant.now().toEpochMilli())),
            )
        }
    }

    override suspend fun setShowInTransactionEntry(show: Boolean) {
        preferenceStore.setShowInTransactionEntry(show)
    }

    private suspend fun validate(
        draft: TagDraft,
        excludingId: String?,
        dao: LedgerDao,
    ): TagDraft {
        // Names are compared exactly after trimming: "Food " clashes with "Food", but "food" does
        // not.
        val name = draft.name.trim()
        if (name.isEmpty()) failure(TagFailureReason.INVALID_NAME, "Tag name cannot be empty")
        if (dao.allTags().any { !it.isDeleted && it.id != excludingId && it.name == name }) {
            failure(TagFailureReason.DUPLICATE_NAME, "A tag with this name already exists")
        }
        return draft.copy(
            name = name,
            color = draft.color.ifBlank { randomTagColor() },
        )
    }
}
