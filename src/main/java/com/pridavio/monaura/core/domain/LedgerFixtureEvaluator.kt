/*
 * Checks a ledger fixture and computes its derived figures in one call to evaluate. It checks the
 * version and the range, that IDs are unique and that references resolve. It then adds live
 * entries into account balances and checks each transaction's entries. Finally it filters live
 * transactions twice: once into ranged statistics totals, and once into per-budget expense sums
 * through budgetMatches. A failed check throws, so no partial result is returned.
 */
package com.pridavio.monaura.core.domain

import com.pridavio.monaura.core.model.FixtureBudget
import com.pridavio.monaura.core.model.FixtureCategory
import com.pridavio.monaura.core.model.FixtureTransaction
import com.pridavio.monaura.core.model.LedgerFixture
import com.pridavio.monaura.core.model.Money
import java.time.Instant

object LedgerFixtureEvaluator {
    fun evaluate(
        fixture: LedgerFixture,
        statisticsStart: Instant,
        statisticsEnd: Instant,
    ): LedgerEvaluation {
        // Only schema version 1 is accepted, and any other version throws before anything else is
        // read.
        require(fixture.schemaVersion == 1) { "Unsupported fixture version" }
        // Start must be strictly before end, because the filter below includes start and excludes
        // end, so equal bounds would select nothing.
        require(statisticsStart < statisticsEnd) { "Statistics range must be half-open and non-empty" }

        val accounts = fixture.accounts.associateBy { it.id }
        // associateBy keeps one item per ID, so a map smaller than the list means an ID is
        // repeated. The same check follows for categories, tags and transactions.
        require(accounts.size == fixture.accounts.size) { "Duplicate account ID" }
        val categories = fixture.categories.associateBy { it.id }
        require(categories.size == fixture.categories.size) { "Duplicate category ID" }
        val tags = fixture.tags.associateBy { it.id }
        require(tags.size == fixture.tags.size) { "Duplicate tag ID" }
        val transactions = fixture.transactions.associateBy { it.id }
        require(transactions.size == fixture.transactions.size) { "Duplicate transaction ID" }

        // Each parent reference must name a category in this fixture.
        fixture.categories.forEach { category ->
            category.parentCategoryId?.let { parent ->
                require(parent in categories)
            }
        }

        // Every account starts at zero, so an account with no entries still appears in the result
        // with a zero balance.
        val balances = accounts.keys.associateWithTo(mutableMapOf()) { Money.ZERO }
        // Entries are grouped once here so the per-transaction shape check below is a lookup.
        val entriesByTransaction = fixture.entries.groupBy { it.transactionId }
        fixture.entries.forEach { entry ->
            val transaction = requireNotNull(transactions[entry.transactionId])
            val account = requireNotNull(accounts[entry.accountId])
            require(entry.currencyCode == account.currencyCode) { "Entry currency must match account" }
            // Entry and transaction must agree on soft deletion, so skipping deleted entries
            // removes exactly the deleted transactions' effect from balances.
            require(entry.isSoftDeleted == transaction.isSoftDeleted) { "Entry deletion state must match transaction" }
            if (!entry.isSoftDeleted) {
                // Signed amounts add directly: for example, entries of -25.00 and +25.00 move
                // 25.00 from one account to another.
                balances[entry.accountId] = balances.getValue(entry.accountId) + Money.parse(entry.signedAmount)
            }
        }

        fixture.transactions.forEach { transaction ->
            require(Money.parse(transaction.amount) > Money.ZERO) { "Transaction amount must be positive" }
            require(transaction.accountId in accounts) { "Missing source account" }
            transaction.counterpartyAccountId?.let { counterparty ->
                require(counterparty in accounts)
            }
            transaction.categoryId?.let { category ->
                require(category in categories)
            }
            transaction.tagIds.forEach { tagId ->
                require(tagId in tags)
            }
            // A deleted transaction needs a deletion time, and a live one must have none.
            require(transaction.isSoftDeleted == (transaction.deletedAt != null))
            val relatedEntries = entriesByTransaction[transaction.id].orEmpty()
            // Only transfers carry two entries, and every other kind must have exactly one.
            when (transaction.kind) {
                "transfer" -> {
                    require(relatedEntries.size == 2) { "Transfer must have two entries" }
                    // A null counterparty passes this check but then fails the destination lookup
                    // below.
                    require(transaction.accountId != transaction.counterpartyAccountId)
                    // single throws if no entry or several entries match, so each side needs
                    // exactly one entry on its own account.
                    val source = relatedEntries.single { it.accountId == transaction.accountId }
                    val destination = relatedEntries.single { it.accountId == transaction.counterpartyAccountId }
                    require(Money.parse(source.signedAmount) < Money.ZERO)
                    require(Money.parse(destination.signedAmount) > Money.ZERO)
                }
                else -> require(relatedEntries.size == 1) { "Non-transfer must have one entry" }
            }
        }

        // Soft-deleted transactions are left out of every figure below, budgets included.
        val liveTransactions = fixture.transactions.filterNot { it.isSoftDeleted }
        val statisticsTransactions = liveTransactions.filter {
            // The statistics exclusion flag affects only statistics, because budgets check their
            // own flag.
            it.status == "normal" && !it.isExcludedFromStatistics
        }
        val rangedTransactions = statisticsTransactions
            .filter { transaction ->
                val timestamp = Instant.parse(transaction.timestamp)
                // The range is half-open: a timestamp equal to statisticsStart counts, and one
                // equal to statisticsEnd does not.
                timestamp >= statisticsStart && timestamp < statisticsEnd
            }
        // Totals are grouped by kind and currency and never converted. For example, expenses of
        // 10.00 and 5.50 in one currency give a value holding 15.50 and 2.
        val statistics = rangedTransactions
            .groupBy { StatisticsKey(it.kind, it.currencyCode) }
            .mapValues { (_, values) ->
                StatisticsValue(values.fold(Money.ZERO) { sum, item -> sum + Money.parse(item.amount) }, values.size)
            }

        // Budgets ignore the statistics range and the statistics exclusion flag and use their own
        // window from budgetMatches.
        val budgetSpending = fixture.budgets.associate { budget ->
            val spending = liveTransactions
                .filter { it.status == "normal" && !it.isExcludedFromBudget }
                .asSequence()
                .filter { it.kind == "expense" }
                .filter { budgetMatches(it, budget, categories) }
                .fold(Money.ZERO) { sum, item ->
                    require(item.currencyCode == budget.currencyCode) {
                        "Fixture requires an explicit reporting rate"
                    }
                    sum + Money.parse(item.amount)
                }
            // associate keeps only the last total for a repeated budget ID.
            budget.id to spending
        }

        // Visible IDs cover all live transactions, while eligible IDs cover only those that passed
        // the status, exclusion and range filters.
        return LedgerEvaluation(
            accountBalances = balances,
            statistics = statistics,
            budgetSpending = budgetSpending,
            visibleTransactionIds = liveTransactions.mapTo(mutableSetOf()) { it.id },
            statisticsEligibleTransactionIds = rangedTransactions.mapTo(mutableSetOf()) { it.id },
        )
    }

    private fun budgetMatches(
        transaction: FixtureTransaction,
        budget: FixtureBudget,
        categories: Map<String, FixtureCategory>,
    ): Boolean {
        // Custom dates are required here, so a budget without them throws. The window is half-open
        // like the statistics range.
        val start = Instant.parse(requireNotNull(budget.customStartDate))
        val end = Instant.parse(requireNotNull(budget.customEndDate))
        val timestamp = Instant.parse(transaction.timestamp)
        if (timestamp < start || timestamp >= end) return false
        // Any account scope other than selected matches every account.
        if (budget.accountScope == "selected" && transaction.accountId !in budget.accountIds) return false
        // With selected category scope, an uncategorised transaction never matches.
        if (budget.categoryScope != "selected") return true
        var categoryId = transaction.categoryId ?: return false
        // Walk up the category ancestors while descendants are included.
        while (true) {
            if (categoryId in budget.categoryIds) return true
            if (!budget.includeDescendants) return false
            // For example, if a budget selects Food with descendants, a transaction in Groceries,
            // whose parent is Food, matches on the second pass. An unknown category or a root
            // category ends the walk with no match.
            categoryId = categories[categoryId]?.parentCategoryId ?: return false
        }
    }
}
