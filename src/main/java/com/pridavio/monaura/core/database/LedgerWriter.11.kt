package com.pridavio.monaura.core.database

import com.pridavio.monaura.core.model.Money
import com.pridavio.monaura.core.model.TransactionStatus
import java.math.BigDecimal
import java.time.Instant
import java.time.ZoneId

class LedgerWriter {
    private suspend fun applyBalanceChanges(
        dao: LedgerDao,
        changes: List<Pair<String, Money>>,
        updatedAtEpochMillis: Long,
    ) {
        // Changes are summed per account first, so each account is read and written once. For
        // example, entries of 5 and -2 for one account become a single +3.
        val required = changes.groupBy { it.first }
            .mapValues { values -> values.value.fold(Money.ZERO) { total, item -> total + item.second } }
        val updates = required.map { (accountId, amount) ->
            val account = dao.account(accountId) ?: invalidRelationship(
                "Transaction account does not exist",
            )
            val nextBalance = Money.parse(account.cachedBalanceDecimal) + amount
            // The update time keeps the later of the stored and the given value. A null stored
            // value takes the given one.
            account.copy(
                cachedBalanceDecimal = nextBalance.canonical,
                updatedAtEpochMillis = account.updatedAtEpochMillis?.let { maxOf(it, updatedAtEpochMillis) }
                    ?: updatedAtEpochMillis,
            )
        }
        dao.updateAccounts(updates)
    }

    private suspend fun applySummary(
        dao: LedgerDao,
        transaction: TransactionEntity,
        direction: Int,
    ) {
        val zone = ZoneId.of(transaction.aggregationTimeZoneIdentifier)
        val key = summaryKey(transaction, zone)
        val existing = dao.dailySummary(key)
        val updated = updatedSummary(
            transaction = transaction,
            direction = direction,
            existing = existing,
        )
        if (updated == null) {
            dao.deleteDailySummary(key)
        } else {
            dao.upsertDailySummaries(listOf(updated))
        }
    }

    private fun updatedSummary(
        transaction: TransactionEntity,
        direction: Int,
        existing: LedgerDailySummaryEntity?,
        canonicalAll: Boolean = true,
    ): LedgerDailySummaryEntity? {
        // A direction of 1 applies the transaction and -1 reverses it.
        require(direction == 1 || direction == -1)
        val zone = ZoneId.of(transaction.aggregationTimeZoneIdentifier)
        val key = summaryKey(transaction, zone)
        if (existing == null && direction < 0) {
            invalidRelationship("Daily summary is missing for an active transaction")
        }

        // Only normal income or expense not excluded from statistics adds to amountDecimal. The
        // count and net amount change for every transaction.
        val countsStatistic = transaction.kind in setOf("income", "expense") &&
            transaction.statusCode == TransactionStatus.NORMAL.storageValue &&
            !transaction.isExcludedFromStatistics
        val amount = if (countsStatistic) {
            Money.parse(transaction.amountDecimal).times(direction)
        } else {
            Money.ZERO
        }
        val count = (existing?.recordCount ?: 0) + direction
        if (count < 0) {
            invalidRelationship("Daily summary record count cannot be negative")
        }
        // Null tells applySummary to delete the row once no records remain.
        if (count == 0) return null

        val evidenceInstant = Instant.ofEpochMilli(transaction.timestampEpochMillis)
        // The day is taken in the transaction's aggregation zone and stored as that day's start
        // instant.
        val localDate = evidenceInstant.atZone(zone).toLocalDate()
        return LedgerDailySummaryEntity(
            summaryKey = key,
            aggregationTimeZoneIdentifier = zone.id,
            localDate = localDate.atStartOfDay(zone).toInstant().toEpochMilli(),
            accountId = transaction.accountId,
            categoryId = summaryCategoryId(transaction),
            accountCurrencyCode = transaction.accountCurrencyCode,
            netAmountDecimal = sumAmounts(
                canonicalAll,
                existing?.netAmountDecimal,
                accountAmount(transaction).times(direction),
            ),
            currencyCode = transaction.currencyCode,
            kind = transaction.kind,
            amountDecimal = sumAmounts(canonicalAll, existing?.amountDecimal, amount),
            recordCount = count,
            firstCreatedAtEpochMillis = minOf(
                existing?.firstCreatedAtEpochMillis ?: transaction.createdAtEpochMillis,
                transaction.createdAtEpochMillis,
            ),
        )
    }

    private fun sumAmounts(
        canonicalAll: Boolean,
        stored: String?,
        addition: Money,
    ): String {
        val total = BigDecimal(stored ?: "0").add(addition.toBigDecimal())
        return if (canonicalAll) {
            Money.from(total).canonical
        } else {
            // Stripping turns 1.50 into "1.5", and toPlainString keeps 100 from printing as 1E+2.
            total.stripTrailingZeros().toPlainString()
        }
    }

}
