/*
 * Serves the transaction entry screen from a Room database. It loads the accounts, categories and
 * tags to pick from, rebuilds an editable draft from a stored row, and creates or edits
 * transactions through LedgerWriter inside a database transaction. Attachment paths are checked
 * before any write and checked again against pro access inside the transaction. After an edit
 * commits, the paths it dropped are discarded, but only those no row still references. The first
 * loadOptions call also runs a one-time cleanup that receives every referenced attachment path,
 * and write maps a missing exchange rate to the repository's own exception.
 */
package com.pridavio.monaura.core.database

import androidx.room.withTransaction

import com.pridavio.monaura.core.domain.CurrencyRepository
import com.pridavio.monaura.core.domain.ProAccess
import com.pridavio.monaura.core.domain.TagDraft
import com.pridavio.monaura.core.domain.TagRepository
import com.pridavio.monaura.core.domain.TransactionAccountOption
import com.pridavio.monaura.core.domain.TransactionCategoryOption
import com.pridavio.monaura.core.domain.TransactionContextActionPolicy
import com.pridavio.monaura.core.domain.TransactionEntryFailureReason
import com.pridavio.monaura.core.domain.TransactionEntryOptions
import com.pridavio.monaura.core.domain.TransactionEntryRepository
import com.pridavio.monaura.core.domain.TransactionEntryRepositoryException
import com.pridavio.monaura.core.domain.TransactionTagOption
import com.pridavio.monaura.core.model.CurrencyCode
import com.pridavio.monaura.core.model.Money
import com.pridavio.monaura.core.model.NewLedgerTransaction
import com.pridavio.monaura.core.model.TransactionKind
import com.pridavio.monaura.core.model.TransactionStatus

import java.time.Instant

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

class RoomTransactionEntryRepository(
    private val database: MonauraDatabase,
    private val currencyRepository: CurrencyRepository,
    private val tagPreferenceStore: TagPreferenceStore = AlwaysShowTagPreferenceStore,
    private val tagRepository: TagRepository? = null,
    private val ownsAttachment: (String) -> Boolean = { true },
    private val startupCleanup: (Set<String>) -> Unit = {},
    private val discardAttachment: (String) -> Unit = {},
    private val defaultAccountStore: DefaultAccountStore? = null,
    private val proAccess: ProAccess = ProAccess { true }
) : TransactionEntryRepository {
    // Read and set only by runStartupCleanupIfNeeded, so the cleanup callback is attempted at most
    // once per repository instance.
    private var startupCleanupAttempted = false

    // Everything runs on the IO dispatcher inside one Room transaction, so accounts, categories
    // and tags come from a single consistent read.
    override suspend fun loadOptions(kind: TransactionKind): TransactionEntryOptions = withContext(Dispatchers.IO) {
        database.withTransaction {
            val dao = database.ledgerDao()
            runStartupCleanupIfNeeded(dao)
            // Categories exist only for income and expense entries.
            val categoryKind = when (kind) {
                // Only INCOME and EXPENSE yield a category kind; any other kind gets an empty
                // category list through orEmpty below.
                TransactionKind.INCOME -> TransactionKind.INCOME.storageValue
                TransactionKind.EXPENSE -> TransactionKind.EXPENSE.storageValue
                else -> null
            }
            val accounts = dao.activeAccounts().map {
                TransactionAccountOption(
                    id = it.id,
                    name = it.displayName(),
                    currency = CurrencyCode.valueOf(it.currencyCode),
                    balance = Money.parse(it.cachedBalanceDecimal),
                    icon = it.icon,
                    color = it.color,
                    lastFourDigits = it.lastFourDigits,
                    type = it.type,
                    cardCoverImagePath = it.cardCoverImagePath,
                    customIconPath = it.customIconPath
                )
            }
            val categories = categoryKind?.let {
                dao.activeCategories(it).map { category ->
                    TransactionCategoryOption(
                        category.id,
                        category.displayName(),
                        category.icon,
                        category.systemIdentifier,
                        category.color,
                        category.parentCategoryId,
                        customIconPath = category.customIconPath
                    )
                }
            }.orEmpty()
            val tags = dao.activeTags().map {
                TransactionTagOption(it.id, it.name, it.color)
            }
            TransactionEntryOptions(
                accounts,
                categories,
                tags,
                showTagField = tagPreferenceStore.showInTransactionEntry(),
                defaultAccountId = defaultAccountStore?.read()
            )
        }
    }

    // Returns null for a missing, soft-deleted or non-NORMAL row, or one with a settlement link,
    // so only plain rows become drafts.
    override suspend fun loadDraft(transactionId: String): NewLedgerTransaction? {
        val dao = database.ledgerDao()
        val record = dao.transaction(transactionId)
            ?.takeIf { !it.isSoftDeleted && it.statusCode == TransactionStatus.NORMAL.storageValue && it.settlementTransactionId == null }
            ?: return null
        return NewLedgerTransaction(
            id = record.id,
            amount = Money.parse(record.amountDecimal),
            kind = TransactionKind.entries.firstOrNull { it.storageValue == record.kind } ?: TransactionKind.EXPENSE,
            currency = CurrencyCode.valueOf(record.currencyCode),
            sourceAccountId = record.accountId,
            destinationAccountId = record.counterpartyAccountId,
            categoryId = record.categoryId,
            tagIds = dao.tagIdsForTransaction(transactionId).toSet(),
            aggregationTimeZoneIdentifier = record.aggregationTimeZoneIdentifier,
            timestamp = Instant.ofEpochMilli(record.timestampEpochMillis),
            note = record.note,
            createdAt = Instant.ofEpochMilli(record.createdAtEpochMillis),
            updatedAt = Instant.ofEpochMilli(record.updatedAtEpochMillis),
            isExcludedFromBudget = record.isExcludedFromBudget,
            isExcludedFromStatistics = record.isExcludedFromStatistics,
            attachmentPaths = decodeStringList(record.attachmentPathsJson)
        )
    }

    // With no tagRepository configured, requireNotNull throws IllegalArgumentException with this
    // message.
    override suspend fun createTag(name: String, color: String): String =
        requireNotNull(tagRepository) { "Tag creation is not configured" }.create(TagDraft(name, color))

    override suspend fun create(command: NewLedgerTransaction): String {
        // Validation runs before the transaction opens, so a bad attachment list fails without
        // touching the database.
        validateAttachments(command.attachmentPaths)
        return database.withTransaction {
            // A new transaction has no earlier attachments, so the pro check compares against an
            // empty list.
            proAccess.requireAttachments(emptyList(), command.attachmentPaths)
            write { LedgerWriter(database, currencyRepository).create(command) }
        }
    }

    override suspend fun edit(command: NewLedgerTransaction) {
        validateAttachments(command.attachmentPaths)
        // The block returns the old attachment list so that file discarding happens only after the
        // edit has committed.
        val previousAttachments = database.withTransaction {
            val current = database.ledgerDao().transaction(command.id)
                ?: throw IllegalArgumentException("Transaction does not exist")
            val kind = TransactionKind.entries.firstOrNull { it.storageValue == current.kind }
                ?: throw IllegalStateException("Unsupported transaction kind")
            val status = TransactionStatus.entries.firstOrNull { it.storageValue == current.statusCode }
                ?: throw IllegalStateException("Unsupported transaction status")
            require(TransactionContextActionPolicy.capabilities(kind, status).canEdit) {
                "This transaction cannot be edited"
            }
            // The stored row may pass canEdit, but the edited command must still be INCOME or
            // EXPENSE.
            require(command.kind in setOf(TransactionKind.INCOME, TransactionKind.EXPENSE)) {
                "Edited transactions must remain ordinary and normal"
            }
            val previous = decodeStringList(current.attachmentPathsJson)
            proAccess.requireAttachments(previous, command.attachmentPaths)
            write { LedgerWriter(database, currencyRepository).edit(command) }
            previous
        }
        // Attachments dropped by the edit are removed once no transaction references them.
        discardUnreferenced(previousAttachments - command.attachmentPaths.toSet())
    }

    private fun validateAttachments(paths: List<String>) {
        // For example, 10 paths exceed the limit of 9 and fail with TOO_MANY_ATTACHMENTS; the
        // message text repeats the limit by hand.
        if (paths.size > MAX_ATTACHMENTS) {
            throw TransactionEntryRepositoryException(
                TransactionEntryFailureReason.TOO_MANY_ATTACHMENTS,
                "A transaction supports at most 9 images"
            )
        }
        // For example, ["a", "a"] has 1 distinct path instead of 2 and fails with
        // INVALID_ATTACHMENT, as does any path that ownsAttachment rejects.
        if (paths.distinct().size != paths.size || !paths.all(ownsAttachment)) {
            throw TransactionEntryRepositoryException(
                TransactionEntryFailureReason.INVALID_ATTACHMENT,
                "Every attachment must be a unique app-private transaction image"
            )
        }
    }

    // Runs the attachment cleanup at most once, passing every path still referenced by a transaction.
    private suspend fun runStartupCleanupIfNeeded(dao: LedgerDao) {
        if (startupCleanupAttempted) return
        val referenced = dao.allTransactionAttachmentPathsJson()
            .flatMap { decodeStringListStrict(it) }
            .toSet()
        // The flag is set after the references are gathered. A decoding failure above therefore
        // leaves it unset and is retried on the next load, while a failing callback is swallowed
        // and never retried.
        startupCleanupAttempted = true
        runCatching { startupCleanup(referenced) }
    }

    private suspend fun discardUnreferenced(paths: Collection<String>) {
        if (paths.isEmpty()) return
        // NonCancellable lets discarding finish even if the caller is cancelled after the edit
        // commits, and runCatching keeps cleanup errors from failing an edit that already
        // succeeded.
        withContext(NonCancellable + Dispatchers.IO) {
            runCatching {
                database.withTransaction {
                    val dao = database.ledgerDao()
                    // References are re-read at discard time because another transaction may share
                    // a path. If previous was [a, b] and the edit keeps [b], a is a candidate, but
                    // it is kept if any row still lists it.
                    val referenced = dao.allTransactionAttachmentPathsJson()
                        .flatMap { decodeStringListStrict(it) }
                        .toSet()
                    // Each discard has its own runCatching, so one failing path does not stop the
                    // remaining ones.
                    paths.distinct().filterNot(referenced::contains).forEach {
                        runCatching { discardAttachment(it) }
                    }
                }
            }
        }
    }

    private suspend fun <T> write(block: suspend () -> T): T =
        try {
            block()
        } catch (error: LedgerWriteException) {
            // Only MISSING_EXCHANGE_RATE is translated into the entry-layer exception. Other
            // LedgerWriteException reasons are rethrown unchanged, and other exception types pass
            // through untouched.
            throw if (error.reason == LedgerWriteFailureReason.MISSING_EXCHANGE_RATE) {
                TransactionEntryRepositoryException(
                    TransactionEntryFailureReason.MISSING_EXCHANGE_RATE,
                    error.message ?: "Exchange rate unavailable",
                    error
                )
            } else {
                error
            }
        }

    companion object {
        /**
         * Upper bound enforced by validateAttachments on both create and edit.
         */
        const val MAX_ATTACHMENTS = 9
    }
}
