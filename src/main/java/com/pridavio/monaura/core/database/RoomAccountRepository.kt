/*
 * Implements the account repository on the Room database: it reads accounts into management and
 * detail snapshots, and it creates, edits, archives, deletes and reorders them. Five of the six
 * mutations run inside database.withTransaction and call failure with an AccountFailureReason when
 * a rule is broken. This class never writes a balance directly; a balance change is recorded as a
 * ledger adjustment through writeBalanceAdjustment. The default account lives in
 * defaultAccountStore, outside the database, so reads repair it through resolveDefaultAccountId
 * and setArchived undoes it by hand if its transaction fails. Sort orders start at 0 for ASSET
 * accounts and at 1000 for every other type.
 */
package com.pridavio.monaura.core.database

import androidx.room.withTransaction
import com.pridavio.monaura.core.domain.AccountDetailSnapshot
import com.pridavio.monaura.core.domain.AccountDraft
import com.pridavio.monaura.core.domain.AccountFailureReason
import com.pridavio.monaura.core.domain.AccountManagementSnapshot
import com.pridavio.monaura.core.domain.AccountRepository
import com.pridavio.monaura.core.domain.AccountingMonth
import com.pridavio.monaura.core.domain.CurrencyRepository
import com.pridavio.monaura.core.domain.ManagedAccount
import com.pridavio.monaura.core.domain.ManagedAccountType
import com.pridavio.monaura.core.domain.ProAccess
import com.pridavio.monaura.core.domain.TransactionHistoryFilter
import com.pridavio.monaura.core.domain.accountNameKey
import com.pridavio.monaura.core.model.CurrencyCode
import com.pridavio.monaura.core.model.Money
import com.pridavio.monaura.core.model.NewLedgerTransaction
import com.pridavio.monaura.core.model.TransactionKind
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import java.math.BigDecimal
import java.time.YearMonth
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.UUID

/**
 * zoneId sets the day boundaries for the month, credit-cycle and trend ranges, and it is stored on
 * adjustments. monthStartDay is read on each loadDetail call. When currencyRepository is null, the
 * display currency comes from the accounts.
 */
class RoomAccountRepository(
    internal val database: MonauraDatabase,
    internal val defaultAccountStore: DefaultAccountStore,
    private val zoneId: ZoneId = ZoneId.systemDefault(),
    private val currencyRepository: CurrencyRepository? = null,
    private val proAccess: ProAccess = ProAccess { true },
    private val monthStartDay: () -> Int = { 1 },
) : AccountRepository {
    // Shares this repository's database and currency repository; loadDetail uses it only to fetch
    // the eight most recent transactions of one account.
    private val historyRepository = RoomTransactionHistoryRepository(database, currencyRepository)

    override suspend fun loadManagement(): AccountManagementSnapshot {
        val entities = database.ledgerDao().allAccounts()
        // May write to defaultAccountStore as a side effect when the stored default is missing or
        // archived.
        val defaultId = resolveDefaultAccountId(entities)
        val accounts = entities.map { it.toManaged(defaultId) }
        val snapshot = currencyRepository?.load()
        // Falls back from the base currency to the first active account's currency, then to any
        // account's currency, then to "CNY" when no accounts exist.
        val displayCurrency = snapshot?.baseCurrency?.name
            ?: accounts.firstOrNull { !it.isArchived }?.currencyCode
            ?: accounts.firstOrNull()?.currencyCode
            ?: "CNY"
        return AccountManagementSnapshot(
            accounts = accounts,
            overview = accountBalanceOverview(entities, displayCurrency, snapshot)
        )
    }

    // Returns null only when no account has this id; every other figure is computed against the
    // current time in zoneId.
    override suspend fun loadDetail(id: String): AccountDetailSnapshot? {
        val dao = database.ledgerDao()
        val entity = dao.account(id) ?: return null
        // Loads all accounts only to set the default flag, and this may also repair the stored
        // default.
        val defaultId = resolveDefaultAccountId(dao.allAccounts())
        val account = entity.toManaged(defaultId)
        val now = ZonedDateTime.now(zoneId)
        val range = AccountingMonth.range(now.toLocalDate(), monthStartDay())
        val start = range.first.atStartOfDay(zoneId).toInstant()
        // The range end is the first day after the accounting month and is used as an exclusive
        // bound, which is why monthlyEndInclusive subtracts one day.
        val end = range.second.atStartOfDay(zoneId).toInstant()
        val month = nativeTotals(dao, id, start, end, true)
        val filter = TransactionHistoryFilter(accountId = id)
        val recent = historyRepository.loadPage(filter = filter, limit = 8)
        // Balance at each of the last twelve weeks: current balance minus movements since then
        val monthly = (0 until 12).map { offset ->
            val date = now.minusWeeks((11 - offset).toLong()).toInstant().toEpochMilli()
            // Offset 0 is eleven weeks before now and offset 11 is now, so the list runs from
            // oldest to newest. Amounts are summed with their sign and an unparseable one counts
            // as zero. Example: a balance of 500 with +120 and -20 recorded since that point gives
            // 400.
            val summary = dao.activeAccountAmountsSince(id, date)
                .fold(BigDecimal.ZERO) { total, amount -> total.add(decimalOrZero(amount)) }
            account.balance.subtract(summary)
        }
        val cycle = currentCycleBounds(account, now.toLocalDate())
        // Stays zero unless currentCycleBounds returns a cycle; otherwise only the expense half of
        // the totals is kept.
        val cycleExpense = if (cycle == null) {
            BigDecimal.ZERO
        } else {
            nativeTotals(
                dao = dao,
                accountId = id,
                start = cycle.first.atStartOfDay(zoneId).toInstant(),
                end = cycle.second.atStartOfDay(zoneId).toInstant(),
                includeIncome = false,
            ).second
        }
        return AccountDetailSnapshot(
            account = account,
            monthlyIncome = month.first,
            monthlyExpense = month.second,
            currentCycleExpense = cycleExpense,
            trendValues = monthly,
            transactionCount = dao.activeTransactionCountForAccount(id),
            recentTransactions = recent.items,
            monthlyStart = range.first,
            monthlyEndInclusive = range.second.minusDays(1),
        )
    }

    // Sums income and expense in pages of 256 rows, keyed by timestamp and id.
    private suspend fun nativeTotals(
        dao: LedgerDao,
        accountId: String,
        start: java.time.Instant,
        end: java.time.Instant,
        includeIncome: Boolean,
    ): Pair<BigDecimal, BigDecimal> {
        // The cursor starts at the range start with an empty id and then moves to the last row's
        // timestamp and id after each page. The loop stops on the first page shorter than 256
        // rows, so a row count that is an exact multiple of 256 costs one extra empty query.
        var income = BigDecimal.ZERO
        var expense = BigDecimal.ZERO
        var cursorEpoch = start.toEpochMilli()
        var cursorId = ""
        do {
            val page = dao.accountIncomeExpenseMovements(
                accountId = accountId,
                startInclusive = start.toEpochMilli(),
                endExclusive = end.toEpochMilli(),
                statisticsOnly = includeIncome,
                afterTime = cursorEpoch,
                afterId = cursorId,
                limit = 256,
            )
            page.forEach { row ->
                val amount = row.signedAmountDecimal.toBigDecimalOrNull()?.abs() ?: BigDecimal.ZERO
                // Rows of any other kind are ignored.
                when (row.kind) {
                    TransactionKind.INCOME.storageValue -> income = income.add(amount)
                    TransactionKind.EXPENSE.storageValue -> expense = expense.add(amount)
                }
            }
            page.lastOrNull()?.let {
                cursorEpoch = it.timestampEpochMillis
                cursorId = it.id
            }
        } while (page.size == 256)
        return income to expense
    }

    // Returns the current credit cycle as a start-inclusive, end-exclusive pair of dates, each one
    // day after a statement date, or null unless the account is CREDIT and has a billing day.
    private fun currentCycleBounds(
        account: ManagedAccount,
        today: java.time.LocalDate,
    ): Pair<java.time.LocalDate, java.time.LocalDate>? {
        val billDay = account.billingDay ?: return null
        if (account.type != com.pridavio.monaura.core.domain.ManagedAccountType.CREDIT) return null
        val paymentDay = account.paymentDay
        // With a payment day, the month moves forward once today is past the payment day, and back
        // one when the payment day comes before the billing day. Example: billing day 20, payment
        // day 10 and today the 15th of month M give M+1, then M, so the cycle runs from the 21st
        // of M-1 through the 20th of M.
        val statementMonth = if (paymentDay != null) {
            var currentMonth = YearMonth.from(today)
            if (today.dayOfMonth > paymentDay) currentMonth = currentMonth.plusMonths(1)
            if (paymentDay < billDay) currentMonth = currentMonth.minusMonths(1)
            currentMonth
        } else if (today.dayOfMonth > billDay) {
            // Without a payment day, billing day 5 and today the 10th give this month, so the
            // cycle runs from the 6th of last month through the 5th of this month.
            YearMonth.from(today)
        } else {
            YearMonth.from(today).minusMonths(1)
        }
        // The billing day is clamped to the month's length, so day 31 becomes the 30th in a 30-day
        // month and the 28th or 29th in February.
        val currentStatementDate = statementMonth.atDay(billDay.coerceAtMost(statementMonth.lengthOfMonth()))
        val previousMonth = statementMonth.minusMonths(1)
        val previousStatementDate = previousMonth.atDay(billDay.coerceAtMost(previousMonth.lengthOfMonth()))
        return previousStatementDate.plusDays(1) to currentStatementDate.plusDays(1)
    }

    // Validation, the account-count check, the insert and the opening adjustment share one
    // database transaction.
    override suspend fun create(draft: AccountDraft): String = database.withTransaction {
        val dao = database.ledgerDao()
        val normalized = validateDraft(draft, null, dao)
        val now = java.time.Instant.now()
        val id = UUID.randomUUID().toString()
        val existing = dao.allAccounts()
        // Called with the number of accounts already stored, archived ones included, and 5.
        proAccess.requireAddition(existing.size, 5)
        val sameType = existing.count { it.type == normalized.type.storageValue }
        // Appends after the existing accounts of the same type: with two accounts of a non-ASSET
        // type already stored, the new one gets 1000 + 2 = 1002.
        val order = (if (normalized.type == ManagedAccountType.ASSET) 0 else 1000) + sameType
        dao.insertAccounts(
            listOf(
                AccountEntity(
                    id = id,
                    storedName = normalized.name,
                    systemIdentifier = null,
                    type = normalized.type.storageValue,
                    icon = normalized.icon,
                    color = normalized.color,
                    customIconPath = normalized.customIconPath,
                    cardCoverImagePath = normalized.cardCoverImagePath,
                    isArchived = false,
                    sortOrder = order,
                    createdAtEpochMillis = now.toEpochMilli(),
                    updatedAtEpochMillis = now.toEpochMilli(),
                    includeInTotalAssets = normalized.includeInTotalAssets,
                    cachedBalanceDecimal = "0",
                    creditLimitDecimal = normalized.creditLimit?.canonical(),
                    billingDay = normalized.billingDay,
                    paymentDay = normalized.paymentDay,
                    lastFourDigits = normalized.lastFourDigits,
                    currencyCode = normalized.currencyCode,
                ),
            ),
        )
        // The row starts with a cached balance of "0", and any opening balance is recorded as an
        // adjustment transaction so it appears in the ledger history.
        if (normalized.balance.signum() != 0) {
            writeBalanceAdjustment(id, normalized.balance, normalized.currencyCode, "Initial Balance")
        }
        // The first account created while no default is stored becomes the default.
        if (defaultAccountStore.read() == null) {
            defaultAccountStore.write(id)
        }
        id
    }

    override suspend fun update(id: String, draft: AccountDraft) {
        database.withTransaction {
            val dao = database.ledgerDao()
            val existing = dao.account(id)
                ?: failure(AccountFailureReason.ACCOUNT_NOT_FOUND, "Account does not exist")
            val normalized = validateDraft(draft, id, dao)
            // The currency may change only while the account has no transactions.
            if (normalized.currencyCode != existing.currencyCode && dao.accountTransactionCount(id) > 0) {
                failure(
                    AccountFailureReason.CURRENCY_LOCKED,
                    "Currency cannot change after transactions exist",
                )
            }
            // The adjustment below is the difference between the requested balance and this cached
            // balance.
            val previousBalance = decimalOrZero(existing.cachedBalanceDecimal)
            val timestamp = java.time.Instant.now().toEpochMilli()
            val typeChanged = existing.type != normalized.type.storageValue
            // A type change moves the account to the end of its new group: if other accounts of
            // that type sit at 1000 and 1003, it gets 1004; the first account of its type gets the
            // group base.
            val order = if (!typeChanged) {
                existing.sortOrder
            } else {
                dao.allAccounts()
                    .filter { it.id != id && it.type == normalized.type.storageValue }
                    .maxOfOrNull { it.sortOrder }
                    ?.plus(1)
                    ?: if (normalized.type == ManagedAccountType.ASSET) 0 else 1000
            }
            dao.updateAccounts(
                listOf(
                    existing.copy(
                        storedName = normalized.name,
                        systemIdentifier = null,
                        type = normalized.type.storageValue,
                        icon = normalized.icon,
                        color = normalized.color,
                        customIconPath = normalized.customIconPath,
                        cardCoverImagePath = normalized.cardCoverImagePath,
                        sortOrder = order,
                        updatedAtEpochMillis = timestamp,
                        includeInTotalAssets = normalized.includeInTotalAssets,
                        creditLimitDecimal = if (normalized.type == ManagedAccountType.CREDIT) {
                            // Credit limit, billing day and payment day are cleared whenever the
                            // new type is not CREDIT.
                            normalized.creditLimit?.canonical()
                        } else {
                            null
                        },
                        billingDay = if (normalized.type == ManagedAccountType.CREDIT) normalized.billingDay else null,
                        paymentDay = if (normalized.type == ManagedAccountType.CREDIT) normalized.paymentDay else null,
                        lastFourDigits = normalized.lastFourDigits,
                        currencyCode = normalized.currencyCode,
                    ),
                ),
            )
            // Example: a cached 100 and a requested 80 give -20, which is written as a
            // BALANCE_DECREASE of 20; an unchanged balance writes nothing.
            val difference = normalized.balance.subtract(previousBalance)
            if (difference.signum() != 0) {
                writeBalanceAdjustment(id, difference, normalized.currencyCode, "Balance Adjustment")
            }
        }
    }

    // Runs outside a database transaction and writes defaultAccountStore only after checking that
    // the account exists and is not archived.
    override suspend fun setDefault(id: String) {
        val account = database.ledgerDao().account(id)
            ?: failure(AccountFailureReason.ACCOUNT_NOT_FOUND, "Account does not exist")
        if (account.isArchived) failure(AccountFailureReason.ARCHIVED_ACCOUNT, "Archived account cannot be default")
        defaultAccountStore.write(id)
    }

    // Archiving needs another active account and may move the default to it, while unarchiving
    // never changes the default. previousDefault and defaultTransferred live outside the
    // transaction block so the catch block can see them and undo the move.
    override suspend fun setArchived(id: String, archived: Boolean) {
        var previousDefault: String? = null
        var defaultTransferred = false
        try {
            database.withTransaction {
                val dao = database.ledgerDao()
                val account = dao.account(id)
                    ?: failure(AccountFailureReason.ACCOUNT_NOT_FOUND, "Account does not exist")
                // The account is already in the requested state, so nothing is written and the
                // default stays as it is.
                if (account.isArchived == archived) return@withTransaction
                val existingDefault = defaultAccountStore.read()
                previousDefault = existingDefault
                val nextDefault = if (archived) {
                    // This list still contains the account being archived, which is why the
                    // replacement skips its id.
                    val active = dao.activeAccounts()
                    // The replacement is the first other active account in DAO order, and the
                    // archive is refused when none exists. A missing stored default also counts as
                    // not pointing at an active account.
                    val replacement = active
                        .firstOrNull { it.id != id }
                        ?.id
                        ?: failure(AccountFailureReason.LAST_ACTIVE_ACCOUNT, "At least one active account is required")
                    // Move the default only if it is this account or no longer points at an active one
                    replacement.takeIf { existingDefault == id || active.none { active -> active.id == existingDefault } }
                } else {
                    null
                }
                dao.updateAccounts(
                    listOf(
                        account.copy(
                            isArchived = archived,
                            updatedAtEpochMillis = java.time.Instant.now().toEpochMilli(),
                        ),
                    ),
                )
                // The flag is set before the store write, so a failure in that write or in the
                // commit that follows triggers the restore check.
                if (nextDefault != null) {
                    defaultTransferred = true
                    defaultAccountStore.write(nextDefault)
                }
            }
        } catch (cause: Exception) {
            // Only a default that this call moved is restored, and only when the archive state was
            // not saved; if the change reached the database, the new default is kept.
            if (defaultTransferred) {
                // The default was moved but the change failed; put the previous default back
                withContext(NonCancellable) {
                    // NonCancellable lets the restore finish even when the failure was a coroutine
                    // cancellation.
                    try {
                        val current = database.ledgerDao().account(id)
                        if (current == null || current.isArchived != archived) {
                            defaultAccountStore.write(previousDefault)
                        }
                    } catch (restoreFailure: Exception) {
                        // A failed restore is attached to the original exception, which is still
                        // the one rethrown.
                        cause.addSuppressed(restoreFailure)
                    }
                }
            }
            throw cause
        }
    }

    override suspend fun delete(id: String) {
        database.withTransaction {
            val dao = database.ledgerDao()
            val account = dao.account(id)
                ?: failure(AccountFailureReason.ACCOUNT_NOT_FOUND, "Account does not exist")
            // Checks run in this order: default account, last active account, then history. An
            // account with transactions, or one a budget uses, can only be archived.
            if (defaultAccountStore.read() == id) {
                failure(AccountFailureReason.DEFAULT_ACCOUNT, "Default account cannot be deleted")
            }
            // An archived account can be deleted even when only one active account remains,
            // because it is not that one.
            if (!account.isArchived && dao.activeAccountCount() <= 1) {
                failure(AccountFailureReason.LAST_ACTIVE_ACCOUNT, "At least one active account is required")
            }
            if (dao.accountTransactionCount(id) > 0 || dao.budgetUsesAccount(id)) {
                failure(AccountFailureReason.ACCOUNT_HAS_RELATIONSHIPS, "Archive an account that has history")
            }
            dao.deleteAccount(id)
        }
    }

    // orderedIds must list exactly the active accounts of this type, and archived accounts keep
    // their sortOrder. Example: ASSET ids [c, a, b] get 0, 1 and 2, and the same list for a
    // non-ASSET type gets 1000, 1001 and 1002.
    override suspend fun reorder(type: ManagedAccountType, orderedIds: List<String>) {
        database.withTransaction {
            val dao = database.ledgerDao()
            val current = dao.activeAccounts().filter { it.type == type.storageValue }
            val byId = current.associateBy { it.id }
            // The size check rejects duplicates that the set comparison alone would miss, such as
            // [a, a, b] against {a, b}.
            if (orderedIds.size != current.size || orderedIds.toSet() != byId.keys) {
                failure(AccountFailureReason.ACCOUNT_NOT_FOUND, "Account order is incomplete")
            }
            val base = if (type == ManagedAccountType.ASSET) 0 else 1000
            val now = java.time.Instant.now().toEpochMilli()
            dao.updateAccounts(
                orderedIds.mapIndexed { index, accountId ->
                    byId.getValue(accountId).copy(sortOrder = base + index, updatedAtEpochMillis = now)
                },
            )
        }
    }

    // Returns a normalized copy of the draft or calls failure. existingId keeps an account from
    // clashing with its own name during an update, and the caller's dao keeps the reads inside its
    // transaction.
    private suspend fun validateDraft(
        draft: AccountDraft,
        existingId: String?,
        dao: LedgerDao,
    ): AccountDraft {
        val name = draft.name.trim()
        if (name.isEmpty()) failure(AccountFailureReason.INVALID_NAME, "Account name cannot be empty")
        // Names clash when their accountNameKey values are equal, checked against every account
        // that allAccounts returns.
        dao.allAccounts()
            .filter { it.id != existingId }
            .firstOrNull { accountNameKey(it.storedName) == accountNameKey(name) }
            ?.let { failure(AccountFailureReason.DUPLICATE_NAME, "Choose a different account name") }

        // An unknown code, or one in a different letter case, is reported with INVALID_AMOUNT.
        val currency = runCatching { CurrencyCode.valueOf(draft.currencyCode) }.getOrNull()
            ?: failure(AccountFailureReason.INVALID_AMOUNT, "Unsupported currency")
        val balance = Money.from(draft.balance).rounded(currency).toBigDecimal()
        // The sign test uses the raw draft balance, before rounding.
        if (draft.type == ManagedAccountType.ASSET && draft.balance.signum() < 0) {
            failure(AccountFailureReason.INVALID_AMOUNT, "Asset balance must be zero or positive")
        }

        // A credit limit is read only for CREDIT drafts; a negative limit is rejected, and any
        // other limit is rounded for the currency.
        val creditLimit = if (draft.type == ManagedAccountType.CREDIT) draft.creditLimit else null
        val limit = creditLimit?.let {
            if (it.signum() < 0) failure(AccountFailureReason.INVALID_CREDIT_DETAILS, "Credit limit cannot be negative")
            Money.from(it).rounded(currency).toBigDecimal()
        }
        val billingDay = draft.billingDay
        // Day checks apply only to CREDIT drafts. Days outside 1..31 are rejected, while days 29
        // to 31 are clamped later in currentCycleBounds.
        if (draft.type == ManagedAccountType.CREDIT && billingDay != null && billingDay !in 1..31) {
            failure(AccountFailureReason.INVALID_CREDIT_DETAILS, "Statement day must be between 1 and 31")
        }
        val paymentDay = draft.paymentDay
        if (draft.type == ManagedAccountType.CREDIT && paymentDay != null && paymentDay !in 1..31) {
            failure(AccountFailureReason.INVALID_CREDIT_DETAILS, "Payment day must be between 1 and 31")
        }
        // Keeps only digits, at most the first four: "12-34 56" becomes "1234", and input with no
        // digits becomes null.
        val digits = draft.lastFourDigits?.filter(Char::isDigit)?.take(4)?.ifEmpty { null }
        return draft.copy(
            name = name,
            icon = draft.icon.ifBlank {
                // A blank icon falls back to an icon name chosen by type; a color that is not
                // #RRGGBB, such as "#abc", falls back to DEFAULT_COLOR.
                if (draft.type == ManagedAccountType.ASSET) {
                    "account_balance_wallet"
                } else {
                    "credit_card"
                }
            },
            color = draft.color.takeIf { it.matches(HEX_COLOR) } ?: DEFAULT_COLOR,
            balance = balance,
            creditLimit = if (draft.type == ManagedAccountType.CREDIT) limit else null,
            billingDay = if (draft.type == ManagedAccountType.CREDIT) draft.billingDay else null,
            paymentDay = if (draft.type == ManagedAccountType.CREDIT) draft.paymentDay else null,
            lastFourDigits = digits,
            currencyCode = currency.name,
        )
    }

    // Records a balance change as a ledger transaction with the absolute amount, where the kind
    // carries the sign: a positive difference becomes BALANCE_INCREASE and anything else
    // BALANCE_DECREASE. Both callers pass only non-zero differences.
    private suspend fun writeBalanceAdjustment(
        accountId: String,
        difference: BigDecimal,
        currencyCode: String,
        note: String,
    ) {
        val now = java.time.Instant.now()
        LedgerWriter(database).createAccountBalanceAdjustment(
            NewLedgerTransaction(
                id = UUID.randomUUID().toString(),
                amount = Money.from(difference.abs()),
                kind = TransactionKind.BALANCE_INCREASE.takeIf { difference.signum() > 0 }
                    ?: TransactionKind.BALANCE_DECREASE,
                currency = CurrencyCode.valueOf(currencyCode),
                sourceAccountId = accountId,
                categoryId = null,
                createdAt = now,
                updatedAt = now,
                timestamp = now,
                note = note,
                aggregationTimeZoneIdentifier = zoneId.id,
            ),
        )
    }

    // Returns the stored default if it names an active account. Otherwise it picks the first
    // active account and writes it back, or writes null when none is active, so callers that only
    // read can still change the store.
    private fun resolveDefaultAccountId(accounts: List<AccountEntity>): String? {
        val stored = defaultAccountStore.read()
        if (stored != null && accounts.any { it.id == stored && !it.isArchived }) return stored
        return accounts.firstOrNull { !it.isArchived }?.id.also { defaultAccountStore.write(it) }
    }

    // An unknown stored type falls back to ASSET, an unparseable balance to zero and an
    // unparseable credit limit to null.
    private fun AccountEntity.toManaged(defaultId: String?): ManagedAccount = ManagedAccount(
        id = id,
        name = storedName,
        type = ManagedAccountType.entries.firstOrNull { it.storageValue == type } ?: ManagedAccountType.ASSET,
        icon = icon,
        color = color,
        isArchived = isArchived,
        sortOrder = sortOrder,
        includeInTotalAssets = includeInTotalAssets,
        balance = decimalOrZero(cachedBalanceDecimal),
        creditLimit = creditLimitDecimal?.toBigDecimalOrNull(),
        billingDay = billingDay,
        paymentDay = paymentDay,
        lastFourDigits = lastFourDigits,
        currencyCode = currencyCode,
        isDefault = id == defaultId,
        customIconPath = customIconPath,
        cardCoverImagePath = cardCoverImagePath,
        displayName = displayName(),
    )

    private fun decimalOrZero(value: String): BigDecimal = value.toBigDecimalOrNull() ?: BigDecimal.ZERO

    // Produces decimals without trailing zeros or an exponent: 12.50 becomes "12.5" and 100
    // becomes "100".
    private fun BigDecimal.canonical(): String = stripTrailingZeros().toPlainString().let {
        if (it == "0E+0") "0" else it
    }

    private companion object {
        const val DEFAULT_COLOR = "#D0AE67"
        /**
         * Accepts exactly '#' followed by six hex digits, so three-digit and alpha forms are
         * rejected.
         */
        val HEX_COLOR = Regex("^#[0-9A-Fa-f]{6}$")
    }
}
