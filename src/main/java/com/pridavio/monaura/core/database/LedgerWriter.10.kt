package com.pridavio.monaura.core.database

import com.pridavio.monaura.core.domain.CurrencySettingsSnapshot
import com.pridavio.monaura.core.model.CurrencyCode
import com.pridavio.monaura.core.model.Money
import com.pridavio.monaura.core.model.NewLedgerTransaction
import com.pridavio.monaura.core.model.TransactionKind
import java.time.ZoneId

/**
 * This file holds part of the LedgerWriter class: the checks and helpers that
 * validate a ledger command (destination, category, tags, timestamp) and the
 * conversion and amount helpers used when postings are built.
 *
 * Members declared in other parts of the class and used here:
 *   private suspend fun applyBalanceChanges(dao: LedgerDao, changes: List<Pair<String, Money>>, updatedAtEpochMillis: Long)
 *   private fun validateIdentifier(value: String)
 *   private fun invalidRelationship(message: String): Nothing
 */
class LedgerWriter {

    private suspend fun writeTags(dao: LedgerDao, transactionId: String, tagIds: Set<String>) {
        // Sorting gives a fixed insert order for the same tag set.
        if (tagIds.isNotEmpty()) dao.insertTransactionTags(tagIds.sorted().map { TransactionTagCrossRef(transactionId, it) })
    }

    private suspend fun validateDestination(command: NewLedgerTransaction, dao: LedgerDao, source: AccountEntity, existing: TransactionEntity?): AccountEntity? {
        // A non-transfer must leave all three destination fields null; any one of them set is
        // rejected.
        if (command.kind != TransactionKind.TRANSFER) return if (command.destinationAccountId == null && command.destinationAmount == null && command.destinationCurrency == null) null else invalidRelationship("Only transfers may have a destination")
        val destinationId = command.destinationAccountId ?: invalidRelationship("Transfer destination is required")
        if (destinationId == source.id) invalidRelationship("Transfer accounts must differ")
        val destination = dao.account(destinationId) ?: invalidRelationship("Destination account does not exist")
        // An archived destination is accepted only when it is already this transaction's
        // counterparty, so an existing transfer into an archived account can still be edited.
        if (destination.isArchived && destination.id != existing?.counterpartyAccountId) invalidRelationship("Destination account is archived")
        if (command.destinationAmount == null || command.destinationCurrency == null) invalidRelationship("Transfer destination amount and currency are required")
        return destination
    }

    private suspend fun validateCategory(command: NewLedgerTransaction, dao: LedgerDao, existing: TransactionEntity?) {
        val expected = when (command.kind) {
            TransactionKind.INCOME -> "income"
            TransactionKind.EXPENSE -> "expense"
            TransactionKind.TRANSFER,
            TransactionKind.BALANCE_INCREASE,
            TransactionKind.BALANCE_DECREASE -> null
        }
        if (expected == null) {
            if (command.categoryId != null) invalidRelationship("This transaction kind is categorized automatically")
            return
        }
        val identifier = command.categoryId ?: invalidRelationship("Income and expense require a category")
        val category = dao.category(identifier) ?: invalidRelationship("Category does not exist")
        // A category the transaction already uses is kept even if it is no longer selectable.
        val retainedExisting = category.id == existing?.categoryId
        if (!retainedExisting) {
            val parent = category.parentCategoryId?.let { dao.category(it) }
            if (!category.isSelectable(parent)) invalidRelationship("Category is inactive or has the wrong transaction type")
        }
        // The type check still applies to a retained category; only the selectability check is
        // waived for it.
        if (category.transactionType != expected) invalidRelationship("Category is inactive or has the wrong transaction type")
    }

    private suspend fun validateTags(command: NewLedgerTransaction, dao: LedgerDao, existingTagIds: Set<String>) {
        if (command.tagIds.isEmpty()) return
        command.tagIds.forEach(::validateIdentifier)
        // Only tags added by this command must be active, so a tag already on the transaction
        // stays attached after it is deleted.
        val newTagIds = command.tagIds - existingTagIds
        if (newTagIds.isEmpty()) return
        // newTagIds is a set, so a count equal to its size means every new tag exists and is
        // active.
        val activeCount = dao.activeTagCount(newTagIds.toList())
        if (activeCount != newTagIds.size) invalidRelationship("Every new transaction tag must exist and not be deleted")
    }

    private fun validateTimestamp(command: NewLedgerTransaction, createdAtEpochMillis: Long): ZoneId {
        // An updatedAt equal to createdAt is allowed.
        if (command.updatedAt.toEpochMilli() < createdAtEpochMillis) {
            throw LedgerWriteException(LedgerWriteFailureReason.INVALID_TIMESTAMP, "updatedAt cannot precede createdAt")
        }
        // Any parse failure is reported as INVALID_TIMESTAMP, not passed on.
        return try { ZoneId.of(command.aggregationTimeZoneIdentifier) } catch (_: Exception) {
            throw LedgerWriteException(LedgerWriteFailureReason.INVALID_TIMESTAMP, "Invalid IANA time-zone identifier")
        }
    }

    /**
     * This returns false when only fields outside these four differ.
     */
    private fun postingInputsChanged(existing: TransactionEntity, updated: TransactionEntity): Boolean =
        existing.amountDecimal != updated.amountDecimal ||
            existing.kind != updated.kind ||
            existing.accountId != updated.accountId ||
            existing.currencyCode != updated.currencyCode

    private fun convertPosting(
        amount: Money,
        from: CurrencyCode,
        to: CurrencyCode,
        snapshot: CurrencySettingsSnapshot?
    ): Money {
        // With matching currencies the snapshot is never read, so a null snapshot is fine here.
        if (from == to) return amount.positive(to)
        val converted = snapshot?.convert(amount.toBigDecimal(), from.name, to.name)
            ?: throw LedgerWriteException(
                LedgerWriteFailureReason.MISSING_EXCHANGE_RATE,
                "Exchange rate unavailable for ${from.name}/${to.name}"
            )
        // If Money.from or positive throws IllegalArgumentException, for example because rounding
        // to the account currency leaves nothing positive, it is reported as INVALID_CURRENCY.
        return try {
            Money.from(converted).positive(to)
        } catch (_: IllegalArgumentException) {
            throw LedgerWriteException(LedgerWriteFailureReason.INVALID_CURRENCY, "Converted amount must be positive after account-currency rounding")
        }
    }

    private fun accountAmount(transaction: TransactionEntity): Money {
        val amount = Money.parse(transaction.accountAmountDecimal)
        if (amount.toBigDecimal().signum() == 0) invalidRelationship("Account amount must not be zero")
        return amount
    }


    /**
     * For example, an account amount of 25.00 with multiplier -1 posts -25.00.
     */
    private suspend fun applyAccountChange(dao: LedgerDao, transaction: TransactionEntity, multiplier: Int) {
        applyBalanceChanges(dao, listOf(transaction.accountId to accountAmount(transaction) * multiplier), transaction.updatedAtEpochMillis)
    }

}
