package com.pridavio.monaura.core.database

import com.pridavio.monaura.core.model.CurrencyCode
import com.pridavio.monaura.core.model.Money
import java.math.BigDecimal
import java.time.Instant
import java.time.ZoneId
import java.util.UUID

class LedgerWriter {
    private suspend fun validateTransferPair(dao: LedgerDao, rows: List<TransactionEntity>) {
        require(rows.size == 2) { "transfer_pair" }
        // single() throws unless exactly one row matches, so a zero amount or two rows with the
        // same sign fails here.
        val source = rows.single { BigDecimal(it.accountAmountDecimal).signum() < 0 }
        val destination = rows.single { BigDecimal(it.accountAmountDecimal).signum() > 0 }
        require(source.kind == "transfer" && destination.kind == "transfer")
        require(source.transferGroupId != null && source.transferGroupId == destination.transferGroupId)
        require(source.accountId != destination.accountId)
        require(source.counterpartyAccountId == destination.accountId)
        require(destination.counterpartyAccountId == source.accountId)
        require(source.timestampEpochMillis == destination.timestampEpochMillis)
        require(source.deletedAtEpochMillis == destination.deletedAtEpochMillis)
        require(source.note == destination.note)
        require(source.aggregationTimeZoneIdentifier == destination.aggregationTimeZoneIdentifier)
        require(source.categoryId == SystemPostingCategory.TRANSFER_OUT.id)
        require(destination.categoryId == SystemPostingCategory.TRANSFER_IN.id)
        require(source.statusCode == "normal")
        require(destination.statusCode == "normal")
        require(source.isExcludedFromStatistics == destination.isExcludedFromStatistics)
        require(source.isExcludedFromBudget == destination.isExcludedFromBudget)
        // Compared as sets, so tag order and duplicates do not matter.
        val sourceTags = dao.tagIdsForTransaction(source.id).toSet()
        val destinationTags = dao.tagIdsForTransaction(destination.id).toSet()
        require(sourceTags == destinationTags)
    }

    /**
     * Transfers have no summary category, so they collapse to one bucket per account.
     */
    private fun summaryCategoryId(transaction: TransactionEntity): String? =
        transaction.categoryId.takeIf {
            transaction.kind == "income" || transaction.kind == "expense"
        }

    private fun summaryKey(transaction: TransactionEntity, zone: ZoneId): String {
        // Buckets by local midnight in the given zone, so DST days still map to a single key. For
        // example, in UTC a timestamp of 90_000_000 gives a day of 86_400_000.
        val day = Instant.ofEpochMilli(transaction.timestampEpochMillis)
            .atZone(zone)
            .toLocalDate()
            .atStartOfDay(zone)
            .toInstant()
            .toEpochMilli()
        return listOf(
            zone.id,
            day,
            transaction.accountId,
            summaryCategoryId(transaction).orEmpty(),
            transaction.currencyCode,
            transaction.kind,
        ).joinToString("|")
    }

    /**
     * A missing summary row or a null field reads as zero.
     */
    private fun LedgerDailySummaryEntity?.money(field: (LedgerDailySummaryEntity) -> String?): Money =
        this?.let(field)?.let(Money::parse) ?: Money.ZERO

    private fun currency(value: String): CurrencyCode =
        try {
            CurrencyCode.valueOf(value)
        } catch (cause: IllegalArgumentException) {
            throw LedgerWriteException(
                LedgerWriteFailureReason.INVALID_CURRENCY,
                "Unsupported account currency: $value",
            )
        }

    private fun invalidRelationship(message: String): Nothing =
        throw LedgerWriteException(LedgerWriteFailureReason.INVALID_RELATIONSHIP, message)

    private data class PreparedWrite(
        val transaction: TransactionEntity,
        val transferIn: TransactionEntity?,
        val tagIds: Set<String>,
    )

    private fun validateIdentifier(value: String) {
        try {
            // require throws IllegalArgumentException inside the try, so a string that parses but
            // does not round-trip (such as "1-2-3-4-5") is reported as INVALID_IDENTIFIER, just
            // like a malformed one. Letter case is ignored.
            require(UUID.fromString(value).toString().equals(value, ignoreCase = true))
        } catch (_: IllegalArgumentException) {
            throw LedgerWriteException(
                LedgerWriteFailureReason.INVALID_IDENTIFIER,
                "Persistent identifiers must be UUID strings",
            )
        }
    }
}
