package com.pridavio.monaura.core.database

import java.math.BigDecimal

class LedgerWriter {

    // Pairs a settlement transaction with the row it settles, validates the pair, and returns both entries.
    internal suspend fun settlementPair(dao: LedgerDao, row: TransactionEntity): List<TransactionEntity> {
        val otherId = row.settlementTransactionId ?: return listOf(row)
        val other = requireNotNull(dao.transaction(otherId)) { "settlement_reference" }
        // If the row is neither kind, both sides resolve to the fetched row, and the identical-id
        // check below rejects it.
        val expense = if (row.kind == "expense") row else other
        val settlement = if (row.kind == "balanceIncrease") row else other
        // Both rows must link to each other and agree on status, deletion state and deletion time.
        require(
            expense.id != settlement.id &&
                expense.kind == "expense" &&
                settlement.kind == "balanceIncrease" &&
                expense.settlementTransactionId == settlement.id &&
                settlement.settlementTransactionId == expense.id &&
                expense.statusCode in setOf(
                    "refunded",
                    "reimbursed"
                ) &&
                settlement.statusCode == expense.statusCode &&
                expense.isSoftDeleted == settlement.isSoftDeleted &&
                expense.deletedAtEpochMillis == settlement.deletedAtEpochMillis &&
                expense.transferGroupId == null &&
                settlement.transferGroupId == null &&
                settlement.counterpartyAccountId == null &&
                settlement.categoryId == SystemPostingCategory.expected(settlement.kind, false, true, settlement.statusCode)?.id,
        )
        // compareTo ignores scale, so an account amount of 5.0 matches an amountDecimal of "5.00".
        require(
            accountAmount(settlement).toBigDecimal().signum() > 0 &&
                settlement.currencyCode == settlement.accountCurrencyCode &&
                accountAmount(settlement).toBigDecimal().compareTo(BigDecimal(settlement.amountDecimal)) == 0,
        )
        // The expense always comes first, whichever side was passed in.
        return listOf(expense, settlement)
    }

}
