/*
 * Exercises the ledger database through the running app: the seed written at creation, balances
 * the writer keeps through edits, deletes, restores and settlements, and statistics read back for
 * a time window and zone. The first test talks to the DAO of databases it creates itself. The
 * others go through the app's repositories over LedgerSeed data and compare amounts as plain
 * strings so scale does not matter.
 */
package com.pridavio.monaura.core.database

import com.pridavio.monaura.AppRun
import com.pridavio.monaura.core.domain.TransactionHistoryFilter
import com.pridavio.monaura.core.model.CurrencyCode
import com.pridavio.monaura.core.model.Money
import com.pridavio.monaura.core.model.NewLedgerTransaction
import com.pridavio.monaura.core.model.TransactionKind
import com.pridavio.monaura.core.model.TransactionStatus
import com.pridavio.monaura.feature.history.LedgerSeed
import java.math.BigDecimal
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Creation, the writer's effects on balances and summaries, and the repositories reading them back. */
@RunWith(RobolectricTestRunner::class)
class LedgerDatabaseTest {
    @get:Rule
    val run = AppRun()

    /**
     * Drops trailing zeros and prints without an exponent: 42.50 becomes 42.5 and 1000.00 becomes
     * 1000, where toString after stripping would give 1E+3.
     */
    private fun amount(value: BigDecimal) = value.stripTrailingZeros().toPlainString()

    @Test
    fun freshDatabaseIsSeededInTheBaseCurrency() = runBlocking {
        // A manual EUR rate is set before EUR becomes the base currency; the database is created
        // afterwards, and its seeded cash account must take that base currency.
        run.app.currencyRepository.setManualRate(CurrencyCode.EUR, BigDecimal("1.1"))
        run.app.currencyRepository.setBaseCurrency(CurrencyCode.EUR)
        // The flag asks for seed data: true yields one cash account at zero plus income and
        // expense categories; false, below, yields no accounts or categories at all.
        val database = MonauraDatabase.create(run.app, true, "fresh.db")
        val cash = database.ledgerDao().allAccounts().single()
        assertEquals(listOf("account.cash", "EUR", "0"), listOf(cash.systemIdentifier, cash.currencyCode, cash.cachedBalanceDecimal))
        val categories = database.ledgerDao().allCategories()
        assertEquals(setOf("income", "expense"), categories.map { it.transactionType }.toSet())
        // Every parent reference must point at a category present in the same seed.
        assertTrue(categories.all { it.parentCategoryId == null || categories.any { p -> p.id == it.parentCategoryId } })
        database.close()
        val bare = MonauraDatabase.create(run.app, false, "bare.db")
        assertEquals(0, bare.ledgerDao().allAccounts().size + bare.ledgerDao().allCategories().size)
        bare.close()
    }

    @Test
    fun writerKeepsBalancesAndStatisticsAndDetailsRead() = runBlocking {
        val s = LedgerSeed(run.app)
        val history = run.app.transactionHistoryRepository
        // Returns the cash balance, then the bank balance, as plain strings; an account missing
        // from the list gives null in its slot.
        suspend fun balances() = run.app.accountRepository.loadManagement().accounts.associate { it.id to amount(it.balance) }
            .let { listOf(it[s.cash], it[s.bank]) }
        assertEquals(listOf("87.5", "1360"), balances())
        val bank = run.app.accountRepository.loadDetail(s.bank)!!
        assertEquals(listOf("1000", "40"), listOf(amount(bank.monthlyIncome), amount(bank.monthlyExpense)))
        // A transfer's detail lists the opened leg's account first.
        val incoming = history.loadPage(TransactionHistoryFilter(accountId = s.cash)).items.first { it.note == "Move" }.id
        assertEquals(listOf(s.cash, s.bank), history.loadDetail(incoming)!!.accountMovements.map { it.accountId })

        val entry = run.app.transactionEntryRepository
        // Moving the lunch to the bank at 20 traces as cash 87.5 + 12.5 = 100, since its old 12.50
        // leaves cash, and bank 1360 − 20 = 1340.
        entry.edit(entry.loadDraft(s.lunch)!!.copy(amount = Money.parse("20"), sourceAccountId = s.bank))
        assertEquals(listOf("100", "1340"), balances())
        // Deleting the transfer gives cash 100 − 100 = 0 and bank 1340 + 100 = 1440, so it moved
        // 100 from bank to cash; restoring it reverses both exactly.
        history.setDeleted(s.transfer, true)
        assertEquals(listOf("0", "1440"), balances())
        history.setDeleted(s.transfer, false)
        assertEquals(listOf("100", "1340"), balances())
        // A refund of 40 into cash raises it from 100 to 140; bank is untouched.
        history.recordSettlement(s.taxi, TransactionStatus.REFUNDED, s.cash, BigDecimal("40"))
        assertEquals(listOf("140", "1340"), balances())

        // Summaries stand in other zones, so the rows are folded afresh: the refunded taxi stays out.
        val now = Instant.now()
        // The window spans two days either side of now, read in a zone far ahead of UTC; the
        // expected expense of 20 equals the edited lunch.
        val week = run.app.statisticsRepository.loadSnapshot(now.minus(Duration.ofDays(2)), now.plus(Duration.ofDays(2)), "Pacific/Kiritimati")
        assertEquals(listOf("1000", "20"), listOf(amount(week.income), amount(week.expense)))
    }

    @Test
    fun periodEndsAreExclusive() = runBlocking {
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)
        val nextMonth = today.plusMonths(1).withDayOfMonth(1)
        val options = run.app.transactionEntryRepository.loadOptions(TransactionKind.EXPENSE)
        // Two expenses at local noon: 42.50 today and 7 on the first day of next month.
        for ((day, value) in listOf(today to "42.50", nextMonth to "7")) {
            run.app.transactionEntryRepository.create(NewLedgerTransaction(
                amount = Money.parse(value), kind = TransactionKind.EXPENSE, currency = options.accounts[0].currency,
                sourceAccountId = options.accounts[0].id, categoryId = options.categories[0].id,
                aggregationTimeZoneIdentifier = zone.id, timestamp = day.atTime(12, 0).atZone(zone).toInstant(),
            ))
        }
        assertEquals(1, run.app.mainRepository.loadSnapshot().profileCurrentMonthDays)
        // The window runs from the start of this month to the start of next; the 7 at noon on that
        // first day lies past the end, so only 42.50, printed as 42.5, counts.
        val month = run.app.statisticsRepository.loadSnapshot(
            today.withDayOfMonth(1).atStartOfDay(zone).toInstant(), nextMonth.atStartOfDay(zone).toInstant(), zone.id,
        )
        assertEquals("42.5", amount(month.expense))
    }
}
