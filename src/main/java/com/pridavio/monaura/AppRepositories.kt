/*
 * Bundles every repository and media store the app builds into one immutable value, so a single
 * object can be handed around instead of thirteen separate dependencies.
 * AppRepositoryFactory.create fills every field after wiring the repositories to one another.
 */
package com.pridavio.monaura

import com.pridavio.monaura.core.designsystem.TransactionMediaStore
import com.pridavio.monaura.core.domain.AccountRepository
import com.pridavio.monaura.core.domain.BudgetRepository
import com.pridavio.monaura.core.domain.CategoryRepository
import com.pridavio.monaura.core.domain.CsvDataRepository
import com.pridavio.monaura.core.domain.CurrencyRepository
import com.pridavio.monaura.core.domain.CustomCurrencyRepository
import com.pridavio.monaura.core.domain.MainRepository
import com.pridavio.monaura.core.domain.PersonalizationRepository
import com.pridavio.monaura.core.domain.StatisticsRepository
import com.pridavio.monaura.core.domain.TagRepository
import com.pridavio.monaura.core.domain.TransactionEntryRepository
import com.pridavio.monaura.core.domain.TransactionHistoryRepository

/**
 * As a data class it gets structural equality and copy, so a caller can replace one repository
 * with copy while keeping the rest.
 */
data class AppRepositories(
    val csv: CsvDataRepository,
    val account: AccountRepository,
    val main: MainRepository,
    val transactionEntry: TransactionEntryRepository,
    val transactionMedia: TransactionMediaStore,
    val transactionHistory: TransactionHistoryRepository,
    val category: CategoryRepository,
    val tag: TagRepository,
    val personalization: PersonalizationRepository,
    val currency: CurrencyRepository,
    val statistics: StatisticsRepository,
    val budget: BudgetRepository,
    val customCurrency: CustomCurrencyRepository,
)
