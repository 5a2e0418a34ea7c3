/*
 * Stores and edits ledger categories in the Room database for a category management screen. Each
 * public method runs its reads and writes in one Room transaction, validates drafts through the
 * shared validate helper, and reports rule violations through failure with a
 * CategoryFailureReason. Rows are soft-deleted by flagging isDeleted, and sort order is kept per
 * group of rows sharing a type and parent. Custom icon files are only handed to discardIcon after
 * the transaction that dropped them has finished, and only if no row still names that path.
 */
package com.pridavio.monaura.core.database

import androidx.room.withTransaction
import com.pridavio.monaura.core.domain.CategoryDraft
import com.pridavio.monaura.core.domain.CategoryFailureReason
import com.pridavio.monaura.core.domain.CategoryManagementSnapshot
import com.pridavio.monaura.core.domain.CategoryRepository
import com.pridavio.monaura.core.domain.ManagedCategoryType
import com.pridavio.monaura.core.domain.ProAccess
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * startupCleanup receives the custom icon paths stored on rows at first load, proAccess is
 * consulted before a new custom icon is saved, and discardIcon receives paths no row references
 * any more; with the defaults, cleanup and discarding do nothing and Pro checks pass.
 */
class RoomCategoryRepository(
    private val database: MonauraDatabase,
    private val startupCleanup: (Set<String>) -> Unit = {},
    private val proAccess: ProAccess = ProAccess { true },
    private val discardIcon: (String) -> Unit = {},
) : CategoryRepository {
    // Set before the cleanup call, so a cleanup that throws is not retried on later loads of the
    // same instance.
    private var startupCleanupAttempted = false

    override suspend fun loadManagement(): CategoryManagementSnapshot =
        withContext(Dispatchers.IO) {
            database.withTransaction {
                val dao = database.ledgerDao()
                val all = dao.allCategories()
                if (!startupCleanupAttempted) {
                    startupCleanupAttempted = true
                    runCatching {
                        // The set is built from every row, deleted and archived ones included, so
                        // any path still stored anywhere is passed; exceptions from the callback
                        // are swallowed.
                        startupCleanup(all.mapNotNull { it.customIconPath }.toSet())
                    }
                }
                // isSelectable gets the parent row here, or null for top-level rows and for
                // parents not found in the map.
                val byId = all.associateBy { it.id }
                // Only expense and income rows are offered, so rows of any other type, such as
                // system, never reach the snapshot.
                val selectable = all.filter {
                    !it.isDeleted && it.transactionType in setOf("expense", "income") &&
                        it.isSelectable(byId[it.parentCategoryId])
                }
                CategoryManagementSnapshot(
                    categories = selectable.map(CategoryEntity::toManaged),
                    archivedCategories = all.filter {
                        !it.isDeleted && it.transactionType in setOf("expense", "income") && it.isArchived
                    }.map(CategoryEntity::toManaged),
                )
            }
        }

    override suspend fun create(draft: CategoryDraft): String =
        database.withTransaction {
            val dao = database.ledgerDao()
            // A null existingId means no row is excluded from the duplicate check.
            val checked = validate(draft, null, dao)
            if (checked.customIconPath != null) proAccess.requirePro()
            // Siblings include archived rows, so a new row is placed after them as well.
            val siblings = dao.allCategories().filter {
                !it.isDeleted && it.transactionType == checked.type.storageValue &&
                    it.parentCategoryId == checked.parentId
            }
            val now = Instant.now().toEpochMilli()
            val id = UUID.randomUUID().toString()
            // sortOrder is one past the highest sibling: siblings at 0, 1 and 4 give 5; with no
            // siblings, -1 + 1 gives 0.
            dao.insertCategories(listOf(CategoryEntity(
                id, checked.name, null, checked.icon, checked.type.storageValue,
                checked.customIconPath, (siblings.maxOfOrNull(CategoryEntity::sortOrder) ?: -1) + 1,
                false, false, now, now, checked.color, checked.parentId,
            )))
            id
        }

    override suspend fun update(id: String, draft: CategoryDraft) {
        val removedIcon = database.withTransaction {
            val dao = database.ledgerDao()
            // Missing, system and unselectable rows are all reported as not found.
            val existing = dao.category(id)?.takeIf {
                it.transactionType != "system" &&
                    it.isSelectable(it.parentCategoryId?.let { parentId -> dao.category(parentId) })
            } ?: failure(CategoryFailureReason.CATEGORY_NOT_FOUND, "Category does not exist")
            // When the built-in name is kept, the stored name replaces the draft name before
            // validation, so the duplicate check runs against it.
            val preserveBuiltInName = existing.systemIdentifier != null && draft.preserveSystemName
            val checked = validate(
                if (preserveBuiltInName) draft.copy(name = existing.storedName) else draft,
                id,
                dao,
            )
            // Keeping the current custom icon needs no Pro check; only a different, non-null path
            // does.
            if (checked.customIconPath != null && checked.customIconPath != existing.customIconPath) {
                proAccess.requirePro()
            }
            val parentChanged = existing.parentCategoryId != checked.parentId
            // The type can never change, and a parent change is allowed only from one parent to
            // another: moving a top-level row under a parent, or a subcategory to top level, is
            // rejected.
            if (existing.transactionType != checked.type.storageValue ||
                (parentChanged && (existing.parentCategoryId == null || checked.parentId == null))
            ) {
                failure(
                    CategoryFailureReason.INVALID_PARENT,
                    "Only subcategories can move between top-level categories of the same type",
                )
            }
            // A category that has children of its own cannot be moved under another parent.
            if (parentChanged && dao.allCategories().any { it.parentCategoryId == id }) {
                failure(
                    CategoryFailureReason.INVALID_PARENT,
                    "Only subcategories can move between top-level categories of the same type",
                )
            }
            // A moved row is appended after its new siblings, excluding itself; validate has
            // already checked that the new parent has the same type.
            val sortOrder = if (!parentChanged) existing.sortOrder else {
                (dao.allCategories()
                    .filter { it.id != id && !it.isDeleted && it.parentCategoryId == checked.parentId }
                    .maxOfOrNull(CategoryEntity::sortOrder) ?: -1) + 1
            }
            // Editing without preserving the name drops the system identifier and the built-in
            // flag.
            dao.updateCategories(listOf(existing.copy(
                storedName = checked.name,
                systemIdentifier = if (preserveBuiltInName) existing.systemIdentifier else null,
                icon = checked.icon,
                customIconPath = checked.customIconPath,
                sortOrder = sortOrder,
                isBuiltIn = preserveBuiltInName && existing.isBuiltIn,
                updatedAtEpochMillis = Instant.now().toEpochMilli(),
                color = checked.color,
                parentCategoryId = checked.parentId,
            )))
            // The transaction yields the old icon path only when it was replaced or removed,
            // otherwise null.
            existing.customIconPath?.takeIf { it != checked.customIconPath }
        }
        // Runs after the commit, and discardUnreferenced checks references again before removing
        // anything.
        discardUnreferenced(listOfNotNull(removedIcon))
    }

    override suspend fun delete(id: String) {
        val removedIcons = database.withTransaction {
            val dao = database.ledgerDao()
            val all = dao.allCategories()
            // Archived rows can be deleted; already deleted and system rows cannot.
            val existing = all.firstOrNull { it.id == id && !it.isDeleted && it.transactionType != "system" }
                ?: failure(CategoryFailureReason.CATEGORY_NOT_FOUND, "Category does not exist")
            // The cascade takes only direct children, since validate allows just one level of
            // nesting.
            val cascade = listOf(existing) + all.filter { it.parentCategoryId == id }
            val cascadeIds = cascade.map(CategoryEntity::id)
            // An active transaction on the category or any child blocks the whole delete.
            if (dao.hasActiveTransactionsForCategories(cascadeIds)) {
                failure(CategoryFailureReason.CATEGORY_HAS_TRANSACTIONS, "A category still used by transactions cannot be deleted")
            }
            val deletable = cascade.filter { !it.isDeleted }
            val customRows = deletable.filter { it.customIconPath != null }
            // Rows still referenced elsewhere keep their icon path after being deleted.
            val referenced = if (customRows.isEmpty()) {
                emptySet()
            } else {
                dao.referencedCategoryIds(customRows.map(CategoryEntity::id)).toSet()
            }
            val now = Instant.now().toEpochMilli()
            // Deleting also clears the archived flag, so deleted rows never appear in the archived
            // list.
            dao.updateCategories(deletable.map {
                it.copy(
                    isDeleted = true,
                    customIconPath = if (referenced.contains(it.id)) it.customIconPath else null,
                    updatedAtEpochMillis = now,
                    isArchived = false,
                )
            })
            // Only paths cleared from rows are returned for discarding after the commit.
            deletable.filterNot { referenced.contains(it.id) }.mapNotNull { it.customIconPath }
        }
        discardUnreferenced(removedIcons)
    }

    override suspend fun setArchived(id: String, archived: Boolean) {
        database.withTransaction {
            val dao = database.ledgerDao()
            val existing = dao.category(id)?.takeIf { !it.isDeleted && it.transactionType != "system" }
                ?: failure(CategoryFailureReason.CATEGORY_NOT_FOUND, "Category does not exist")
            // Asking for the current state returns early, without a write or a timestamp change.
            if (existing.isArchived == archived) return@withTransaction
            // A subcategory can only be archived or restored while its parent passes isSelectable
            // with a null argument.
            existing.parentCategoryId?.let {
                val parent = dao.category(it)
                if (parent == null || !parent.isSelectable(null)) {
                    failure(CategoryFailureReason.PARENT_UNAVAILABLE, "Choose an available parent category first")
                }
            }
            // Restoring fails if an unarchived sibling of the same type and parent shows the same
            // display name.
            if (!archived) {
                val active = dao.activeCategories(existing.transactionType)
                if (active.any { !it.isArchived && it.parentCategoryId == existing.parentCategoryId && it.displayName() == existing.displayName() }) {
                    failure(CategoryFailureReason.DUPLICATE_NAME, "A category with this name already exists")
                }
            }
            dao.updateCategories(listOf(
                existing.copy(updatedAtEpochMillis = Instant.now().toEpochMilli(), isArchived = archived),
            ))
        }
    }

    // Removes icon files that no category references any more; failures are ignored.
    private suspend fun discardUnreferenced(paths: List<String>) {
        // NonCancellable lets the cleanup finish even when the caller is cancelled after the data
        // change has committed.
        withContext(NonCancellable + Dispatchers.IO) {
            runCatching {
                database.withTransaction {
                    val dao = database.ledgerDao()
                    // Deleted rows still count, because delete leaves the path on rows the DAO
                    // reports as referenced.
                    val referenced = dao.allCategories().mapNotNull { it.customIconPath }.toSet()
                    // Each path is tried once, and a failing discard does not stop the rest.
                    paths.distinct().filterNot(referenced::contains).forEach {
                        runCatching { discardIcon(it) }
                    }
                }
            }
        }
    }

    override suspend fun reorder(type: ManagedCategoryType, parentId: String?, orderedIds: List<String>) {
        database.withTransaction {
            val dao = database.ledgerDao()
            val active = dao.activeCategories(type.storageValue)
            // Despite its name, this is the group of rows directly under parentId, not the parent
            // rows.
            val parents = active.filter { it.parentCategoryId == parentId }
            // The list must be an exact permutation: [a, a, b] against rows a, b, c has the right
            // size but the set {a, b}, so it fails.
            if (orderedIds.size != parents.size || orderedIds.toSet() != parents.map(CategoryEntity::id).toSet()) {
                failure(CategoryFailureReason.INCOMPLETE_ORDER, "Category order is incomplete")
            }
            val existing = parents.associateBy(CategoryEntity::id)
            val now = Instant.now().toEpochMilli()
            // Positions become sortOrder values 0 to n - 1 in list order.
            dao.updateCategories(orderedIds.mapIndexed { index, categoryId ->
                existing.getValue(categoryId).copy(sortOrder = index, updatedAtEpochMillis = now)
            })
            // Makes the transaction yield Unit whatever updateCategories returns.
            Unit
        }
    }

    private suspend fun validate(
        draft: CategoryDraft,
        existingId: String?,
        dao: LedgerDao,
    ): CategoryDraft {
        // Names are trimmed first, so a name of only spaces is rejected as empty.
        val name = draft.name.trim()
        if (name.isEmpty()) {
            failure(CategoryFailureReason.INVALID_NAME, "Category name cannot be empty")
        }
        val all = dao.allCategories()
        draft.parentId?.let { parentId ->
            val parent = all.firstOrNull { it.id == parentId && !it.isDeleted && !it.isArchived }
                ?: failure(CategoryFailureReason.PARENT_NOT_FOUND, "Parent category does not exist")
            // Parents must be top-level rows of the draft's type, which keeps nesting to one
            // level.
            if (parent.parentCategoryId != null || parent.transactionType != draft.type.storageValue) {
                failure(
                    CategoryFailureReason.INVALID_PARENT,
                    "Subcategory must belong to a top-level category of the same type",
                )
            }
        }
        // Archived rows count as duplicates too; the row being edited is excluded by id, and a
        // match on either stored or display name within the same type and parent fails.
        val duplicate = all.any {
            !it.isDeleted && it.id != existingId && it.transactionType == draft.type.storageValue &&
                it.parentCategoryId == draft.parentId &&
                (it.storedName == name || it.displayName() == if (draft.preserveSystemName) {
                    all.firstOrNull { current -> current.id == existingId }?.displayName() ?: name
                } else {
                    name
                })
        }
        if (duplicate) failure(CategoryFailureReason.DUPLICATE_NAME, "A category with this name already exists")
        // Blank icon and color values are replaced with fixed defaults in the returned draft.
        return draft.copy(
            name = name,
            icon = draft.icon.ifBlank { "category" },
            color = draft.color.ifBlank { "#D0AE67" },
        )
    }
}
