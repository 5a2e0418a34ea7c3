package com.pridavio.monaura.core.database

import com.pridavio.monaura.core.domain.CurrencyRepository
import com.pridavio.monaura.core.model.Money
import com.pridavio.monaura.core.model.NewLedgerTransaction
import com.pridavio.monaura.core.model.TransactionKind
import com.pridavio.monaura.core.model.TransactionStatus
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

class LedgerWriter(
    private val currencyRepository: CurrencyRepository? = null,
) {

    // Validates the command and builds the entity to store, plus the incoming
    // leg on the destination account when the command moves money between accounts.
    private suspend fun prepare(
        command: NewLedgerTransaction,
        dao: LedgerDao,
        existing: TransactionEntity?,
        existingTagIds: Set<String>,
        allowsArchivedAdjustment: Boolean,
    ): PreparedWrite {
        validateIdentifier(command.id)
        validateIdentifier(command.sourceAccountId)
        command.destinationAccountId?.let(::validateIdentifier)
        command.categoryId?.let(::validateIdentifier)
        val source = dao.account(command.sourceAccountId)
            ?: invalidRelationship("Source account does not exist")
        val sourceCurrency = currency(source.currencyCode)
        // An archived source is accepted only when the edited transaction already posts to it, or
        // when archived adjustments are allowed.
        if (source.isArchived && source.id != existing?.accountId && !allowsArchivedAdjustment) {
            invalidRelationship("Source account is archived")
        }
        val sourceAmount = command.amount.positive(command.currency)
        val destination = validateDestination(command, dao, source, existing)
        val destinationCurrency = command.destinationCurrency
        // A destination amount and currency are required only when a destination account exists.
        val destinationAmount = if (destination == null) {
            null
        } else {
            requireNotNull(command.destinationAmount)
                .positive(requireNotNull(destinationCurrency))
        }
        validateCategory(command, dao, existing)
        validateTags(command, dao, existingTagIds)
        // An edit keeps the original creation time and sort key, so its position stays stable.
        val createdAt = existing?.createdAtEpochMillis ?: command.createdAt.toEpochMilli()
        val sourceZone = validateTimestamp(command, createdAt)
        val updated = TransactionEntity(
            id = command.id,
            sortKey = existing?.sortKey ?: command.id,
            amountCanonical = sourceAmount.canonical,
            kind = command.kind.storageValue,
            currencyCode = command.currency.name,
            statusCode = TransactionStatus.NORMAL.storageValue,
            null,
            false,
            sourceZoneId = sourceZone.id,
            sourceEpochMillis = command.timestamp.toEpochMilli(),
            createdAtEpochMillis = createdAt,
            updatedEpochMillis = command.updatedAt.toEpochMilli(),
            note = command.note,
            isExcludedFromBudget = command.isExcludedFromBudget,
            isExcludedFromStatistics = command.isExcludedFromStatistics,
            attachmentPathsJson = Json.encodeToString(
                serializer<List<String>>(),
                command.attachmentPaths,
            ),
            accountId = source.id,
            destinationAccountId = destination?.id,
            categoryId = command.categoryId,
        )
        // Exchange rates are loaded only for a new transaction or when posting inputs changed; an
        // unchanged edit keeps its stored account amount and needs no snapshot, and a null
        // repository leaves the snapshot null.
        val snapshot = if (existing == null || postingInputsChanged(existing, updated)) {
            currencyRepository?.load()
        } else {
            null
        }
        val accountAmount = if (existing != null && !postingInputsChanged(existing, updated)) {
            // A reused account amount is valid only if the source account still has the currency
            // it was stored in.
            if (existing.accountCurrencyCode != source.currencyCode)
                invalidRelationship("Account amount currency does not match the account")
            this.accountAmount(existing)
        } else {
            (
                command.accountAmount
                    ?.let { Money.from(it.toBigDecimal().abs()).positive(sourceCurrency) }
                    ?: convertPosting(sourceAmount, command.currency, sourceCurrency, snapshot)
                ).let { amount ->
                    when (command.kind) {
                        // Income and balance increases add to the source account; expenses,
                        // balance decreases and transfers subtract from it.
                        TransactionKind.INCOME,
                        TransactionKind.BALANCE_INCREASE -> amount
                        TransactionKind.EXPENSE,
                        TransactionKind.BALANCE_DECREASE,
                        TransactionKind.TRANSFER -> -amount
                    }
                }
        }
        // A new group id is drawn on every prepare, so both legs of this write share it.
        val transferGroupId = destination?.let { UUID.randomUUID().toString() }
        // When the kind and sign call for a system category, it replaces the category given in the
        // command.
        val expectedCategory = SystemPostingCategory.expected(
            updated.kind,
            accountAmount.toBigDecimal().signum() < 0,
            false,
            updated.statusCode,
        )
        val leg = updated.copy(
            accountCurrencyCode = source.currencyCode,
            accountAmountCanonical = accountAmount.canonical,
            transferGroupId = transferGroupId,
            categoryId = expectedCategory?.ensure(dao) ?: updated.categoryId,
        )
        if (destination == null) {
            return PreparedWrite(leg, null, command.tagIds)
        }
        val destinationLocal = convertPosting(
            requireNotNull(destinationAmount),
            requireNotNull(destinationCurrency),
            currency(destination.currencyCode),
            snapshot,
        )
        // The incoming leg uses one fresh identifier as both id and sort key.
        val mirrorId = UUID.randomUUID().toString()
        // The incoming leg mirrors the outgoing one with the accounts swapped and is always filed
        // under the transfer-in category.
        val mirror = leg.copy(
            id = mirrorId,
            sortKey = mirrorId,
            amountCanonical = destinationAmount.canonical,
            currencyCode = destinationCurrency.name,
            accountId = destination.id,
            destinationAccountId = source.id,
            accountCurrencyCode = destination.currencyCode,
            accountAmountCanonical = destinationLocal.canonical,
            categoryId = SystemPostingCategory.TRANSFER_IN.ensure(dao),
        )
        return PreparedWrite(leg, mirror, command.tagIds)
    }

}
