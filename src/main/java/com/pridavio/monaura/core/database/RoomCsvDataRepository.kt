/*
 * Moves ledger transactions between CSV text and the Room database. Export loads the account and
 * category tables once, then walks transactions page by page and writes each one as a CSV record,
 * with ids turned back into names. Import runs every row inside one database transaction. For each
 * row, prepare validates it and resolves it into a transaction command plus any accounts or
 * categories that must be created. importCsv inserts those records and adds them to its in-memory
 * lists, so later rows match them instead of creating duplicates. Exchange rates are frozen once,
 * so every row converts against the same snapshot.
 */
package com.pridavio.monaura.core.database

import androidx.room.withTransaction
import com.pridavio.monaura.core.domain.CsvCodec
import com.pridavio.monaura.core.domain.CsvDataException
import com.pridavio.monaura.core.domain.CsvDataRepository
import com.pridavio.monaura.core.domain.CsvDocument
import com.pridavio.monaura.core.domain.CsvImportResult
import com.pridavio.monaura.core.domain.CsvImportRules
import com.pridavio.monaura.core.domain.CsvProblem
import com.pridavio.monaura.core.domain.CsvRow
import com.pridavio.monaura.core.domain.CsvRowError
import com.pridavio.monaura.core.domain.CurrencyRepository
import com.pridavio.monaura.core.domain.CurrencySettingsSnapshot
import com.pridavio.monaura.core.model.CurrencyCode
import com.pridavio.monaura.core.model.Money
import com.pridavio.monaura.core.model.NewLedgerTransaction
import com.pridavio.monaura.core.model.TransactionKind
import java.io.Writer
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * With no currencyRepository there are no import rates. Any row whose currency differs from its
 * account's currency then fails with EXCHANGE_RATE.
 */
class RoomCsvDataRepository(
    private val database: MonauraDatabase,
    private val currencyRepository: CurrencyRepository? = null,
) : CsvDataRepository {
    override suspend fun count(): Int = database.ledgerDao().csvTransactionCount()

    override suspend fun exportCsv(writer: Writer) =
        withContext(Dispatchers.IO) {
            // All pages are read inside one database transaction, together with the account and
            // category maps built from them.
            database.withTransaction {
                val dao = database.ledgerDao()
                // Id-keyed maps let each row resolve its account and category names without
                // another query.
                val accounts = dao.allAccounts().associateBy { it.id }
                val categories = dao.allCategories().associateBy { it.id }
                writer.write(CsvCodec.headers.joinToString(",") + "\n")
                // Pages hold 256 rows. The last row's timestamp and id are the cursor for the
                // next page, and the loop ends when a page comes back empty.
                var rows = dao.csvTransactions(256)
                while (rows.isNotEmpty()) {
                    rows.forEach { row ->
                        coroutineContext.ensureActive()
                        val category = categories[row.categoryId]
                        // A subcategory is written as its parent's name in the category column and
                        // its own name in the subcategory column. For example, Coffee under Food
                        // gives "Food","Coffee", while a top-level Rent gives "Rent","". Ids with
                        // no match are written as empty strings.
                        val parent = category?.parentCategoryId?.let(categories::get)
                        writer.write(
                            CsvCodec.record(
                                listOf(
                                    Instant.ofEpochMilli(row.timestampEpochMillis).toString(),
                                    row.kind,
                                    row.amountDecimal,
                                    row.currencyCode,
                                    accounts[row.accountId]?.storedName.orEmpty(),
                                    parent?.storedName ?: category?.storedName.orEmpty(),
                                    parent?.let { category?.storedName }.orEmpty(),
                                    row.note,
                                ),
                            ),
                        )
                    }
                    val last = rows.last()
                    rows =
                        dao.csvTransactions(
                            256,
                            last.timestampEpochMillis,
                            last.id,
                        )
                }
                // The writer is flushed but not closed; the caller keeps ownership of it.
                writer.flush()
            }
        }

    override suspend fun importCsv(
        document: CsvDocument,
        rules: CsvImportRules,
        progress: (Int, Int) -> Unit,
    ): CsvImportResult =
        withContext(Dispatchers.IO) {
            database.withTransaction {
                val dao = database.ledgerDao()
                // These lists are mutable because rows that create accounts or categories append
                // to them. Later rows in the same import then find those records.
                val accounts = dao.activeAccounts().toMutableList()
                // Categories are kept only when isSelectable, checked with the category's own
                // parent, accepts them.
                val loadedCategories = dao.allCategories().associateBy { it.id }
                val categories =
                    loadedCategories.values
                        .filter { category -> category.isSelectable(loadedCategories[category.parentCategoryId]) }
                        .toMutableList()
                val errors = mutableListOf<CsvRowError>()
                val createdAccounts = mutableListOf<String>()
                val createdCategories = mutableListOf<String>()
                val createdSubcategories = mutableListOf<String>()
                var imported = 0
                // The delegate forwards every call to the real repository except load. load
                // returns the snapshot taken here, so the rates cannot change between rows.
                val frozenCurrency =
                    currencyRepository?.let { repository ->
                        val snapshot = repository.load()
                        // Keeps the same rates for the whole import.
                        object : CurrencyRepository by repository {
                            override fun load(): CurrencySettingsSnapshot = snapshot
                        }
                    }
                val importRates = frozenCurrency?.load()
                // LedgerWriter gets the same frozen repository, so its rate lookups match the ones
                // prepare used for validation.
                val writer = LedgerWriter(database, frozenCurrency)
                // The system zone is used for date values that carry no offset, and it is stored
                // as each transaction's aggregation zone.
                val zone = ZoneId.systemDefault()

                // Rows are handled in document order. That order decides which row creates a new
                // account or category and which later rows reuse it.
                document.rows.forEachIndexed { index, row ->
                    coroutineContext.ensureActive()
                    val prepared =
                        try {
                            prepare(row, rules, accounts, categories, zone, importRates)
                        } catch (error: CsvDataException) {
                            // In skip mode a bad row is recorded and the loop continues. For
                            // example, with rows 3 and 7 invalid out of 10, errors holds two
                            // entries and imported ends at 8.
                            if (rules.skipInvalidRows) {
                                errors += CsvRowError(row.number, error.problem)
                                null
                            } else {
                                // Rethrowing with the row number aborts withTransaction, so no row
                                // from this document is kept.
                                throw CsvDataException(error.problem, row.number)
                            }
                        }
                    prepared?.let { currentRow ->
                        dao.insertAccounts(currentRow.accounts)
                        dao.insertCategories(currentRow.categories)
                        writer.create(currentRow.command)
                        accounts += currentRow.accounts
                        categories += currentRow.categories
                        createdAccounts += currentRow.accounts.map(AccountEntity::storedName)
                        createdCategories += currentRow.categories
                            .filter { it.parentCategoryId == null }
                            .map(CategoryEntity::storedName)
                        // This lookup runs after categories has been extended, so it also finds a
                        // parent created by this same row.
                        createdSubcategories +=
                            currentRow.categories
                                .filter { it.parentCategoryId != null }
                                .map { category ->
                                    val parent =
                                        categories.first { it.id == category.parentCategoryId }
                                    "${parent.storedName} > ${category.storedName}"
                                }
                        imported++
                    }
                    // Progress is reported at indexes 0, 50, 100 and so on, plus the last row. For
                    // 120 rows the calls are (1,120), (51,120), (101,120) and (120,120).
                    if (index % 50 == 0 || index == document.rows.lastIndex) {
                        progress(index + 1, document.rows.size)
                    }
                }
                CsvImportResult(
                    total = document.rows.size,
                    imported = imported,
                    errors = errors,
                    newAccounts = createdAccounts,
                    newCategories = createdCategories,
                    newSubcategories = createdSubcategories,
                )
            }
        }

    /**
     * Returning Nothing lets fail be used as an elvis operand or a when branch without a
     * placeholder value.
     */
    private fun fail(
        row: CsvRow,
        problem: CsvProblem,
    ): Nothing = throw CsvDataException(problem, row.number)

    private fun prepare(
        row: CsvRow,
        rules: CsvImportRules,
        accounts: MutableList<AccountEntity>,
        categories: MutableList<CategoryEntity>,
        zone: ZoneId,
        importRates: com.pridavio.monaura.core.domain.CurrencySettingsSnapshot?,
    ): Prepared {
        if (row.malformed) fail(row, CsvProblem.FORMAT)
        val kind =
            when (row.get("type").trim().lowercase()) {
                "income" -> TransactionKind.INCOME
                "expense" -> TransactionKind.EXPENSE
                else -> fail(row, CsvProblem.TYPE)
            }
        val currency =
            if (row.get("currency").isBlank()) {
                rules.defaultCurrency
            } else {
                // Any code that does not name a CurrencyCode constant, after trimming and
                // uppercasing, becomes a CURRENCY error.
                runCatching { CurrencyCode.valueOf(row.get("currency").trim().uppercase()) }.getOrNull()
                    ?: fail(row, CsvProblem.CURRENCY)
            }
        val amount =
            runCatching {
                // Commas are stripped as grouping separators and the sign is dropped, so
                // "-1,234.50" becomes a positive 1234.50. Any exception from parsing or from
                // positive is reported as AMOUNT.
                Money
                    .parseInput(row.get("amount").trim().replace(",", ""))
                    .toBigDecimal()
                    .abs()
                    .let(Money::from)
                    .positive(currency)
            }.getOrElse { fail(row, CsvProblem.AMOUNT) }
        val timestamp =
            parseDate(row.get("date").trim(), zone) ?: fail(
                row,
                CsvProblem.DATE,
            )
        val now = Instant.now()
        val newAccounts = mutableListOf<AccountEntity>()
        val newCategories = mutableListOf<CategoryEntity>()
        val accountName = row.get("account").trim()
        if (accountName.isEmpty()) fail(row, CsvProblem.ACCOUNT)
        // A value counts as an id only if UUID.fromString accepts it and it prints back as the
        // same text, ignoring case. "1-2-3-4-5" parses, but it prints differently, so it is
        // matched as a name.
        val importingById =
            runCatching {
                UUID.fromString(accountName).toString().equals(accountName, ignoreCase = true)
            }.getOrDefault(false)
        val matchingAccounts = accounts.filter { account ->
            (if (importingById) account.id else account.storedName).equals(accountName, ignoreCase = true)
        }
        // Two accounts matching the same name or id is an error rather than a guess.
        if (matchingAccounts.size > 1) fail(row, CsvProblem.ACCOUNT)
        val account =
            matchingAccounts.singleOrNull() ?: run {
                // Accounts are never created for an id reference. A new account takes the row's
                // currency and is placed after every known account.
                if (!rules.createMissingAccounts || importingById) fail(row, CsvProblem.ACCOUNT)
                AccountEntity(
                    id = UUID.randomUUID().toString(),
                    storedName = accountName,
                    systemIdentifier = null,
                    type = "asset",
                    icon = "creditcard",
                    color = "#D0AE67",
                    customIconPath = null,
                    cardCoverImagePath = null,
                    isArchived = false,
                    sortOrder = accounts.size,
                    createdAtEpochMillis = now.toEpochMilli(),
                    updatedAtEpochMillis = now.toEpochMilli(),
                    includeInTotalAssets = true,
                    cachedBalanceDecimal = "0",
                    creditLimitDecimal = null,
                    billingDay = null,
                    paymentDay = null,
                    lastFourDigits = null,
                    currencyCode = currency.name,
                ).also(newAccounts::add)
            }
        val accountCurrency = CurrencyCode.valueOf(account.currencyCode)
        // The converted value is only checked to be a valid positive amount in the account
        // currency. The command below still carries the row's own amount and currency.
        if (accountCurrency != currency) {
            val converted =
                importRates?.convert(
                    amount = amount.toBigDecimal(),
                    fromCurrencyCode = currency.name,
                    toCurrencyCode = account.currencyCode,
                ) ?: fail(row, CsvProblem.EXCHANGE_RATE)
            runCatching { Money.from(converted).positive(accountCurrency) }
                .getOrElse { fail(row, CsvProblem.AMOUNT) }
        }

        val category1 = row.get("category").trim()
        val category2 = row.get("subcategory").trim()
        // A category is required, and a subcategory whose name equals the category, ignoring case,
        // is rejected.
        if (category1.isEmpty() || category1.equals(category2, ignoreCase = true)) {
            fail(row, CsvProblem.CATEGORY)
        }
        // Despite its name, topLevel holds every category of this transaction kind with the given
        // name, subcategories included. Income and expense categories with the same name therefore
        // never collide.
        val topLevel =
            categories.filter {
                it.transactionType ==
                    kind.storageValue &&
                    it.storedName.equals(
                        category1,
                        ignoreCase = true,
                    )
            }
        // Exactly one top-level match is used directly. If there is none but a single subcategory
        // has the name and no subcategory column is given, that subcategory is used. Otherwise a
        // missing name is created when the rules allow it, and any remaining case is ambiguous.
        val parent =
            topLevel.filter { it.parentCategoryId == null }.let { parents ->
                when {
                    parents.size > 1 -> fail(row, CsvProblem.AMBIGUOUS_CATEGORY)
                    parents.isEmpty() && topLevel.isNotEmpty() -> {
                        // Only subcategories carry this name; accept a single match without a subcategory column.
                        if (topLevel.size != 1 || category2.isNotEmpty()) {
                            fail(row, CsvProblem.AMBIGUOUS_CATEGORY)
                        }
                        topLevel.single()
                    }
                    else ->
                        parents.singleOrNull() ?: run {
                            if (!rules.createMissingCategories) fail(row, CsvProblem.CATEGORY)
                            CategoryEntity(
                                id = UUID.randomUUID().toString(),
                                storedName = category1,
                                systemIdentifier = null,
                                icon = "tag",
                                transactionType = kind.storageValue,
                                customIconPath = null,
                                sortOrder = categories.size + newCategories.size,
                                isDeleted = false,
                                isBuiltIn = false,
                                createdAtEpochMillis = now.toEpochMilli(),
                                updatedAtEpochMillis = now.toEpochMilli(),
                                color = "#D0AE67",
                                parentCategoryId = null,
                            ).also(newCategories::add)
                        }
                }
            }
        val category =
            if (category2.isEmpty()) {
                parent
            } else {
                val children =
                    categories.filter {
                        it.parentCategoryId == parent.id &&
                            it.storedName.equals(
                                category2,
                                ignoreCase = true,
                            )
                    }
                if (children.size > 1) fail(row, CsvProblem.AMBIGUOUS_CATEGORY)
                // A new child inherits its parent's icon and color, and links to the parent's id
                // even when that parent was created in this same row.
                children.singleOrNull() ?: run {
                    if (!rules.createMissingCategories) fail(row, CsvProblem.CATEGORY)
                    CategoryEntity(
                        id = UUID.randomUUID().toString(),
                        storedName = category2,
                        systemIdentifier = null,
                        icon = parent.icon,
                        transactionType = kind.storageValue,
                        customIconPath = null,
                        sortOrder = categories.size + newCategories.size,
                        isDeleted = false,
                        isBuiltIn = false,
                        createdAtEpochMillis = now.toEpochMilli(),
                        updatedAtEpochMillis = now.toEpochMilli(),
                        color = parent.color,
                        parentCategoryId = parent.id,
                    ).also(newCategories::add)
                }
            }
        val command =
            NewLedgerTransaction(
                kind = kind,
                amount = amount,
                currency = currency,
                sourceAccountId = account.id,
                categoryId = category.id,
                timestamp = timestamp,
                note = row.get("note"),
                aggregationTimeZoneIdentifier = zone.id,
                createdAt = now,
                updatedAt = now,
            )
        return Prepared(command, newAccounts, newCategories)
    }

    private fun parseDate(
        value: String,
        zone: ZoneId,
    ): Instant? {
        // A full ISO instant with an offset is tried first. It is interpreted in its own offset,
        // not the system zone.
        value.runCatching(Instant::parse).getOrNull()?.let { return it }
        // Each of the seven date layouts gets three variants: with seconds, with minutes, and date
        // only. Five more forms follow, giving 26 patterns in total. STRICT resolution rejects
        // impossible days, and uuuu is used because yyyy needs an era in strict mode.
        val patterns =
            listOf(
                "uuuu-MM-dd",
                "uuuu/MM/dd",
                "MM/dd/uuuu",
                "dd/MM/uuuu",
                "dd-MM-uuuu",
                "MM-dd-uuuu",
                "uuuuMMdd",
            ).flatMap { listOf("$it HH:mm:ss", "$it HH:mm", it) } +
                listOf(
                    "uuuu-MM-dd'T'HH:mm:ss",
                    "uuuuMMdd HHmmss",
                    "uuuuMMdd HHmm",
                    "HH:mm:ss uuuu-MM-dd",
                    "HH:mm uuuu-MM-dd",
                )
        // The first pattern that parses wins. When both leading fields are 12 or less, the
        // month-first layout is read; dd/MM and dd-MM only take values whose first field is above
        // 12.
        patterns.forEach { pattern ->
            DateTimeFormatter
                .ofPattern(pattern, Locale.US)
                .withResolverStyle(ResolverStyle.STRICT)
                .let { formatter ->
                    value
                        .runCatching {
                            // Patterns with an hour parse as local date-times in the zone.
                            // Date-only patterns resolve to the start of that day.
                            if (pattern.contains("H")) {
                                LocalDateTime.parse(value, formatter).atZone(zone).toInstant()
                            } else {
                                LocalDate.parse(value, formatter).atStartOfDay(zone).toInstant()
                            }
                        }.getOrNull()
                        ?.let { return it }
                }
        }
        return null
    }

    /**
     * Holds one row's result: the transaction command and the accounts and categories to insert
     * before it. Both lists are empty when the row reused existing records.
     */
    private data class Prepared(
        val command: NewLedgerTransaction,
        val accounts: List<AccountEntity>,
        val categories: List<CategoryEntity>,
    )
}
