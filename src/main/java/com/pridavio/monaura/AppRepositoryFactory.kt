/*
 * Builds the app's repository graph from one Room database and an Android context, and returns it
 * as an AppRepositories holder. Construction follows dependencies. The currency, personalization
 * and preference stores come first because most Room repositories take them. The budget repository
 * precedes the main repository, and the tag repository precedes transaction entry, which writes
 * tag colors through it. One ProAccess value is passed to every repository that takes one, and
 * per-entity media stores hand their callbacks to the repositories that manage those images.
 */
package com.pridavio.monaura

import android.content.Context
import com.pridavio.monaura.core.database.AndroidCurrencyRepository
import com.pridavio.monaura.core.database.AndroidCustomCurrencyRepository
import com.pridavio.monaura.core.database.AndroidDefaultAccountStore
import com.pridavio.monaura.core.database.AndroidPersonalizationRepository
import com.pridavio.monaura.core.database.AndroidTagPreferenceStore
import com.pridavio.monaura.core.database.MonauraDatabase
import com.pridavio.monaura.core.database.RoomAccountRepository
import com.pridavio.monaura.core.database.RoomBudgetRepository
import com.pridavio.monaura.core.database.RoomCategoryRepository
import com.pridavio.monaura.core.database.RoomCsvDataRepository
import com.pridavio.monaura.core.database.RoomMainRepository
import com.pridavio.monaura.core.database.RoomStatisticsRepository
import com.pridavio.monaura.core.database.RoomTagRepository
import com.pridavio.monaura.core.database.RoomTransactionEntryRepository
import com.pridavio.monaura.core.database.RoomTransactionHistoryRepository
import com.pridavio.monaura.core.designsystem.EntityMediaStore
import com.pridavio.monaura.core.designsystem.TransactionMediaStore
import com.pridavio.monaura.core.domain.ProAccess
import java.io.File

object AppRepositoryFactory {
    const val seedDefaults: Boolean = true

    /**
     * Each call makes new store and repository instances, so two calls yield two graphs that share
     * the database but no store or repository instance. The default ProAccess always answers
     * false.
     */
    fun create(database: MonauraDatabase, context: Context, proAccess: ProAccess = ProAccess { false },): AppRepositories {
        val personalizationRepository = AndroidPersonalizationRepository(context)
        // A lambda rather than a value: each call reloads personalization, so the budget and
        // account repositories see a changed month start day without being rebuilt.
        val accountingMonthStartDay = {
            personalizationRepository
                .load()
                .accountingMonthStartDay
        }
        val defaultAccountStore = AndroidDefaultAccountStore(context)
        // The same instance goes to the tag repository and the transaction entry repository, so
        // both work against one tag preference store.
        val tagPreferenceStore = AndroidTagPreferenceStore(context)
        val currencyRepository = AndroidCurrencyRepository(context = context)
        val csvRepository = RoomCsvDataRepository(database, currencyRepository)
        // Category images and budget covers live in separate subdirectories of the app's private
        // filesDir, each with its own EntityMediaStore.
        val categoryImageStoreDirectory = File(context.filesDir, "category_media")
        val categoryImageStore = EntityMediaStore(context, categoryImageStoreDirectory)
        // The store's methods are passed as references, so the repository calls back into this one
        // store when a transaction writes or discards an image rather than holding the store
        // itself.
        val categoryRepository = RoomCategoryRepository(
            database = database,
            startupCleanup = categoryImageStore::reclaimAbandonedImports,
            proAccess = proAccess,
            discardIcon = categoryImageStore::discard,
        )
        val tagRepository = RoomTagRepository(database, tagPreferenceStore, proAccess)
        val budgetCoverImageStoreDirectory = File(context.filesDir, "budget_covers",)
        val budgetCoverImageStore = EntityMediaStore(context = context, imageDirectory = budgetCoverImageStoreDirectory,)
        // Unlike categories, budgets receive only the discard callback, not a reclaim one.
        val budgetRepository = RoomBudgetRepository(
            database = database,
            currencyRepository = currencyRepository,
            proAccess = proAccess,
            discardCover = budgetCoverImageStore::discard,
            monthStartDay = accountingMonthStartDay,
        )
        val accountRepository = RoomAccountRepository(
            database = database,
            defaultAccountStore = defaultAccountStore,
            currencyRepository = currencyRepository,
            proAccess = proAccess,
            monthStartDay = accountingMonthStartDay,
        )
        // Takes the already built budget repository, which is why budgets are created first.
        val mainRepository = RoomMainRepository(
            database = database,
            currencyRepository = currencyRepository,
            budgetRepository = budgetRepository,
        )
        val transactionMediaStore = TransactionMediaStore(context)
        // Gets three callbacks from the same TransactionMediaStore that is also returned as
        // transactionMedia, so ownership checks and cleanup act on the store callers see.
        val transactionEntryRepository = RoomTransactionEntryRepository(
            database = database,
            currencyRepository = currencyRepository,
            tagPreferenceStore = tagPreferenceStore,
            tagRepository = tagRepository,
            ownsAttachment = transactionMediaStore::owns,
            startupCleanup = transactionMediaStore::reclaimAbandonedImports,
            discardAttachment = transactionMediaStore::discard,
            defaultAccountStore = AndroidDefaultAccountStore(context),
            proAccess = proAccess,
        )
        val transactionHistoryRepository = RoomTransactionHistoryRepository(database, currencyRepository)
        val statisticsRepository = RoomStatisticsRepository(database, currencyRepository)
        val customCurrencyRepository = AndroidCustomCurrencyRepository(
            context = context,
            proAccess = proAccess,
        )
        return AppRepositories(
            csv = csvRepository,
            account = accountRepository,
            main = mainRepository,
            transactionEntry = transactionEntryRepository,
            transactionMedia = transactionMediaStore,
            transactionHistory = transactionHistoryRepository,
            category = categoryRepository,
            tag = tagRepository,
            personalization = personalizationRepository,
            currency = currencyRepository,
            statistics = statisticsRepository,
            budget = budgetRepository,
            customCurrency = customCurrencyRepository,
        )
    }
}
