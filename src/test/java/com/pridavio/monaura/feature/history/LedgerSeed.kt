/*
 * Builds a small USD ledger through the app's own repositories for the history and CSV tests. A
 * Bank account is created first. Cash is then taken as the first expense-option account that is
 * not Bank, and the first two expense categories are used by position. Four transactions (two
 * expenses, an income and a Bank-to-Cash transfer) are written with one shared timestamp.
 * runBlocking in init makes the constructor wait for every insert, so all ids are set once it
 * returns.
 */
package com.pridavio.monaura.feature.history

import com.pridavio.monaura.MonauraApplication
import com.pridavio.monaura.core.domain.AccountDraft
import com.pridavio.monaura.core.domain.ManagedAccountType
import com.pridavio.monaura.core.model.CurrencyCode
import com.pridavio.monaura.core.model.Money
import com.pridavio.monaura.core.model.NewLedgerTransaction
import com.pridavio.monaura.core.model.TransactionKind
import kotlinx.coroutines.runBlocking
import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** An hour ago, but today even just after midnight. */
fun anHourAgoToday(): Instant = maxOf(Instant.now().minusSeconds(3600), LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant())

/** Two accounts (Cash, Bank), two expense categories, an income and a transfer, all in USD. */
class LedgerSeed(app: MonauraApplication) {
    // Each id field is assigned in init. Reading one before init finishes would throw.
    lateinit var bank: String
    lateinit var cash: String
    lateinit var food: String
    lateinit var transport: String
    lateinit var lunch: String
    lateinit var taxi: String
    lateinit var salary: String
    lateinit var transfer: String

    init {
        runBlocking {
            // Bank is created before loadOptions is called so that it appears in the options and
            // can be told apart from the other account.
            bank = app.accountRepository.create(AccountDraft("Bank", ManagedAccountType.ASSET, "creditcard", "neutral", BigDecimal("500"), true, null, null, null, null, "USD"))
            val repo = app.transactionEntryRepository
            val expense = repo.loadOptions(TransactionKind.EXPENSE)
            // Throws NoSuchElementException if Bank is the only account offered for expenses.
            cash = expense.accounts.first { it.id != bank }.id
            // Food and transport are chosen by list position, so the order in which loadOptions
            // returns categories decides which is which.
            food = expense.categories[0].id
            transport = expense.categories[1].id
            // Shared by all four entries so they land on the same day. Just after midnight, an
            // hour ago would be yesterday, so the start of today is used instead.
            val now = anHourAgoToday()
            // The destination amount and currency are set only when dest is given. They repeat the
            // source amount in USD, so a transfer moves the same sum with no conversion.
            fun tx(kind: TransactionKind, amount: String, account: String, category: String?, note: String, dest: String? = null) =
                NewLedgerTransaction(
                    amount = Money.parse(amount), kind = kind, currency = CurrencyCode.USD, sourceAccountId = account,
                    destinationAccountId = dest, destinationAmount = dest?.let { Money.parse(amount) },
                    destinationCurrency = dest?.let { CurrencyCode.USD }, categoryId = category,
                    aggregationTimeZoneIdentifier = "UTC", timestamp = now, note = note,
                )
            lunch = repo.create(tx(TransactionKind.EXPENSE, "12.50", cash, food, "Lunch"))
            taxi = repo.create(tx(TransactionKind.EXPENSE, "40", bank, transport, "Taxi"))
            salary = repo.create(tx(TransactionKind.INCOME, "1000", bank, repo.loadOptions(TransactionKind.INCOME).categories[0].id, "Salary"))
            // Moves 100 from Bank to Cash, so Cash's history includes this entry through its
            // destination.
            transfer = repo.create(tx(TransactionKind.TRANSFER, "100", bank, null, "Move", dest = cash))
        }
    }
}
