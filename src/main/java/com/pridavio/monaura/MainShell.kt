/*
 * Builds the whole interface over the activity: a stack of screens inside one Box, each shown or
 * hidden by a saveable flag. The set of visible layers goes to topNavigationLayer, which picks the
 * one active layer; back on a flagged layer clears its flag, and that removes the layer from the
 * set. Counters bump to reload data (refreshKey), reread settings (preferencesRevision) or start a
 * fresh editing session (the session keys). Overlays get their own ViewModelStoreOwner, separate
 * from the activity's. Links, screenshots and widget saves arrive through the activity and are
 * applied by one LaunchedEffect.
 */
package com.pridavio.monaura

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pridavio.monaura.core.designsystem.LocalMonauraEditGate
import com.pridavio.monaura.core.designsystem.LocalProUi
import com.pridavio.monaura.core.designsystem.LocalTransactionCash
import com.pridavio.monaura.core.designsystem.MonauraAnimatedLayer
import com.pridavio.monaura.core.designsystem.MonauraNativeBackHandler
import com.pridavio.monaura.core.designsystem.MonauraNavigationLayer
import com.pridavio.monaura.core.designsystem.MonauraTheme
import com.pridavio.monaura.core.designsystem.NavigationEditGate
import com.pridavio.monaura.core.designsystem.ProUi
import com.pridavio.monaura.core.designsystem.TransactionCashEnvironment
import com.pridavio.monaura.core.designsystem.rememberMonauraOutgoingValue
import com.pridavio.monaura.core.domain.TransactionEntryOptions
import com.pridavio.monaura.feature.account.AccountRoute
import com.pridavio.monaura.feature.category.CategoryPresentation
import com.pridavio.monaura.feature.category.CategoryRoute
import com.pridavio.monaura.feature.budget.BudgetRoute
import com.pridavio.monaura.feature.customcurrency.CustomCurrencyRoute
import com.pridavio.monaura.feature.history.CategoryDetailRequest
import com.pridavio.monaura.feature.history.CategoryDetailRoute
import com.pridavio.monaura.feature.history.TransactionHistoryRoute
import com.pridavio.monaura.feature.history.TransactionSettlementHost
import com.pridavio.monaura.feature.main.DailyReceiptRoute
import com.pridavio.monaura.feature.main.MainRoute
import com.pridavio.monaura.feature.main.MainTab
import com.pridavio.monaura.feature.main.StatisticsCalendarRoute
import com.pridavio.monaura.feature.main.earnings.EarningsScreen
import com.pridavio.monaura.feature.onboarding.OnboardingScreen
import com.pridavio.monaura.feature.onboarding.StartupDestination
import com.pridavio.monaura.feature.onboarding.WhatsNewScreen
import com.pridavio.monaura.feature.settings.ProPaywallRoute
import com.pridavio.monaura.feature.settings.SettingsDestination
import com.pridavio.monaura.feature.settings.SettingsRoute
import com.pridavio.monaura.feature.transaction.TransactionEntryRoute
import com.pridavio.monaura.screenshot.rememberScreenshotEditor
import kotlinx.coroutines.launch

/**
 * The layers of the app over the home screen. Each `showing*` flag opens one [MainNavigationLayer];
 * the topmost visible one takes back and input, and back closes it.
 */
@Composable
internal fun MainShell(activity: MainActivity, app: MonauraApplication) {
    // The membership in this state drives ProUi and the cash environment, and the paywall receives
    // the whole state.
    val purchaseState by app.purchases.state.collectAsState()
    // Changes after a backup restore, which makes the settings read below run again.
    val backupVersion by app.backupRestoreVersion.collectAsState()
    // A saveable counter handed to screens as refreshKey. dataChanged bumps it, and the day key
    // loop and currency refresh receive it as well, so a bump makes keyed screens and values
    // reload.
    val refreshKey = rememberSaveable { mutableIntStateOf(0) }
    // Bumped by settings' onSettingsChanged. It keys the settings reload and is also passed to
    // MainRoute.
    val preferencesRevision = rememberSaveable { mutableIntStateOf(0) }
    // Stored as the enum's name so rememberSaveable can keep it. It is computed once from
    // StartupExperienceStore, and any value but MAIN puts STARTUP into the visible set.
    val startupDestinationName = rememberSaveable {
        mutableStateOf(StartupExperienceStore(app).destination().name)
    }
    // One saveable flag per closable layer, so the open stack survives recreation of the activity.
    val showingTransaction = rememberSaveable { mutableStateOf(false) }
    val showingEntryCategories = rememberSaveable { mutableStateOf(false) }
    val showingHistory = rememberSaveable { mutableStateOf(false) }
    val showingAccounts = rememberSaveable { mutableStateOf(false) }
    val showingCategories = rememberSaveable { mutableStateOf(false) }
    val showingSettings = rememberSaveable { mutableStateOf(false) }
    val showingPro = rememberSaveable { mutableStateOf(false) }
    val showingStatisticsCalendar = rememberSaveable { mutableStateOf(false) }
    val showingDailyReceipt = rememberSaveable { mutableStateOf(false) }
    val showingEarnings = rememberSaveable { mutableStateOf(false) }
    val showingBudgets = rememberSaveable { mutableStateOf(false) }
    val showingCustomCurrency = rememberSaveable { mutableStateOf(false) }
    // The initial ids and date below are written just before their layer's flag is set; null opens
    // the layer at its start.
    val budgetInitialId = rememberSaveable { mutableStateOf<String?>(null) }
    val accountInitialId = rememberSaveable { mutableStateOf<String?>(null) }
    val calendarInitialDate = rememberSaveable { mutableStateOf<String?>(null) }
    // Written by handleExternalNavigation and handed to MainRoute together with the request
    // counter below.
    val externalMainTab = rememberSaveable { mutableStateOf(MainTab.HOME) }
    val externalMainRequest = rememberSaveable { mutableIntStateOf(0) }
    // Picks BACKUP or ROOT as the settings start page. The home button resets it to false.
    val settingsStartsWithBackup = rememberSaveable { mutableStateOf(false) }
    // Bumped on each settings open from home. SettingsRoute sits in key(...), so a new value
    // discards the old route's state, and the DisposableEffect keyed on it disposes and runs
    // again.
    val settingsSessionKey = rememberSaveable { mutableIntStateOf(0) }
    // openEntry bumps this, which yields a new editor key, a new retained store and a new createId
    // for that session.
    val entrySessionKey = rememberSaveable { mutableIntStateOf(0) }
    val entrySourceTransactionId = rememberSaveable { mutableStateOf<String?>(null) }
    val entryPreferredAccountId = rememberSaveable { mutableStateOf<String?>(null) }
    val copyEntrySource = rememberSaveable { mutableStateOf(false) }
    // Set when a screenshot draft opens the editor; the screenshot editor and topNavigationLayer
    // read it, and close resets it.
    val entryScreenshotId = rememberSaveable { mutableStateOf<String?>(null) }
    val entryScreenshotRequestedAt = rememberSaveable { mutableStateOf<Long?>(null) }
    // The budget and calendar session keys reset their routes in the same way as the settings key.
    val budgetSessionKey = rememberSaveable { mutableIntStateOf(0) }
    val statisticsCalendarSessionKey = rememberSaveable { mutableIntStateOf(0) }
    val externalTransactionMutationInFlight = remember { mutableStateOf(false) }
    // Loaded by loadPreparedExpense each time the top layer changes, and passed to the editor as
    // initialExpenseOptions. It is held with remember, so it is not saved across recreation.
    val preparedExpense = remember { mutableStateOf<TransactionEntryOptions?>(null) }
    // Provided through LocalMonauraEditGate; its isEditing flag is one of the keys of the external
    // navigation effect.
    val editGate = remember { NavigationEditGate() }
    // A ViewModel, so it outlives configuration changes. owner(key) hands out one store per editor
    // key.
    val editorStores: RetainedEditorStores = viewModel()
    // Each overlay owner is remembered for the life of the shell and provided only inside its own
    // layer, so that layer's view models stay apart from the activity's.
    val calendarOwner = remember { OverlayViewModelStoreOwner() }
    val receiptOwner = remember { OverlayViewModelStoreOwner() }
    val settingsOwner = remember { OverlayViewModelStoreOwner() }
    val budgetOwner = remember { OverlayViewModelStoreOwner() }
    val historyOwner = remember { OverlayViewModelStoreOwner() }
    val customCurrencyOwner = remember { OverlayViewModelStoreOwner() }
    // Null opens the history list; an id opens that transaction.
    val historyTransactionId = rememberSaveable { mutableStateOf<String?>(null) }
    // Held with remember, not rememberSaveable, so an open category detail does not survive
    // recreation.
    val categoryDetail = remember { mutableStateOf<CategoryDetailRequest?>(null) }
    // Kept as a State and passed whole to handleWidgetSave.
    val widgetSaveToken = app.widgets.pendingSave.collectAsState()
    val locked by activity.appLocked
    // The lifecycle state decides when the privacy shield covers the window.
    val lifecycle by LocalLifecycleOwner.current.lifecycle.currentStateAsState()
    // Settings write through the repository; the shell reads them again when they may have changed.
    val settings = remember(preferencesRevision.intValue, backupVersion, showingSettings.value) {
        // Keyed on showingSettings too, so opening or closing settings rereads the settings even
        // without a revision bump.
        app.personalizationRepository.load()
    }
    // Runs on first composition and again whenever the flag changes.
    LaunchedEffect(settings.privacyShieldEnabled) { activity.configurePrivacy(settings.privacyShieldEnabled) }

    // MAIN is always added, so the set is never empty. STARTUP is added while a startup screen is
    // pending, and LOCKED while the app is locked; neither has a flag.
    val visible = buildSet {
        add(MainNavigationLayer.MAIN)
        if (showingStatisticsCalendar.value) add(MainNavigationLayer.CALENDAR)
        if (showingSettings.value) add(MainNavigationLayer.SETTINGS)
        if (showingCategories.value) add(MainNavigationLayer.CATEGORIES)
        if (showingAccounts.value) add(MainNavigationLayer.ACCOUNTS)
        if (showingBudgets.value) add(MainNavigationLayer.BUDGETS)
        if (showingHistory.value) add(MainNavigationLayer.HISTORY)
        if (showingTransaction.value) add(MainNavigationLayer.TRANSACTION)
        if (showingEntryCategories.value) add(MainNavigationLayer.TRANSACTION_CATEGORIES)
        if (showingEarnings.value) add(MainNavigationLayer.EARNINGS)
        if (showingDailyReceipt.value) add(MainNavigationLayer.RECEIPT)
        if (startupDestinationName.value != StartupDestination.MAIN.name) add(MainNavigationLayer.STARTUP)
        if (showingCustomCurrency.value) add(MainNavigationLayer.CUSTOM_CURRENCY)
        if (showingPro.value) add(MainNavigationLayer.PRO)
        if (locked) add(MainNavigationLayer.LOCKED)
    }
    // The one layer that gets active = true. Several effects below are keyed on it.
    val top = topNavigationLayer(visible, entryScreenshotId.value != null)
    // Only closable layers appear here. MAIN, STARTUP and LOCKED have no entry, so Layer installs
    // no back handler for them.
    val flags = mapOf(
        MainNavigationLayer.CALENDAR to showingStatisticsCalendar,
        MainNavigationLayer.SETTINGS to showingSettings,
        MainNavigationLayer.CATEGORIES to showingCategories,
        MainNavigationLayer.ACCOUNTS to showingAccounts,
        MainNavigationLayer.BUDGETS to showingBudgets,
        MainNavigationLayer.HISTORY to showingHistory,
        MainNavigationLayer.TRANSACTION to showingTransaction,
        MainNavigationLayer.TRANSACTION_CATEGORIES to showingEntryCategories,
        MainNavigationLayer.EARNINGS to showingEarnings,
        MainNavigationLayer.RECEIPT to showingDailyReceipt,
        MainNavigationLayer.CUSTOM_CURRENCY to showingCustomCurrency,
        MainNavigationLayer.PRO to showingPro,
    )
    // Each bump makes every screen that takes refreshKey read its data again.
    val dataChanged = { refreshKey.intValue += 1 }
    // source is a transaction id, or null for a new entry; copy asks for a duplicate instead of an
    // edit. The preferred account and the screenshot id are reset, so values from an earlier
    // session are not carried over.
    val openEntry = { source: String?, copy: Boolean ->
        entrySessionKey.intValue += 1
        entrySourceTransactionId.value = source
        entryPreferredAccountId.value = null
        copyEntrySource.value = copy
        entryScreenshotId.value = null
        showingTransaction.value = true
    }

    // Links, screenshots and widget saves wait until the app can show them, then open their layer.
    LaunchedEffect(
        activity.pendingNavigationUri.value, startupDestinationName.value, locked,
        showingTransaction.value, editGate.isEditing, top,
    ) {
        // A change of any key cancels the running pass and starts a new one, so all three handlers
        // run again in this order.
        handleExternalNavigation(
            activity, editGate, startupDestinationName, showingTransaction, showingHistory,
            showingAccounts, showingCategories, showingSettings, showingPro, showingStatisticsCalendar,
            showingDailyReceipt, showingEarnings, showingBudgets, showingCustomCurrency, budgetInitialId,
            calendarInitialDate, externalMainTab, externalMainRequest, settingsStartsWithBackup,
            settingsSessionKey, entrySessionKey, entrySourceTransactionId, entryPreferredAccountId,
            copyEntrySource, budgetSessionKey, statisticsCalendarSessionKey,
        )
        consumePendingScreenshot(
            activity, editGate, startupDestinationName, showingTransaction, showingPro, app,
            entrySessionKey, entrySourceTransactionId, entryPreferredAccountId, copyEntrySource,
            entryScreenshotId, entryScreenshotRequestedAt,
        )
        // An exception from the widget save is dropped here instead of ending the effect.
        runCatching {
            handleWidgetSave(
                activity, editGate, app, widgetSaveToken, startupDestinationName, showingTransaction,
                refreshKey,
            )
        }
    }
    // These loops are keyed on Unit, so each starts once and is cancelled only when the shell
    // leaves composition.
    LaunchedEffect(Unit) { purchaseRefreshLoop(app) }
    LaunchedEffect(Unit) { refreshDayKeyLoop(refreshKey) }
    LaunchedEffect(Unit) { collectCurrencyRefresh(app, refreshKey) }
    // Keyed on top, so the prepared expense options are reloaded whenever another layer comes to
    // the front.
    LaunchedEffect(top) { loadPreparedExpense(top, preparedExpense, app) }

    // Theme mode and accent follow the settings read above, so a settings change restyles
    // everything below.
    MonauraTheme(settings.themeMode, settings.accentPreset) {
        // ProUi opens the paywall through its callback. The cash environment takes refreshKey as a
        // Long, so a data change builds a new environment for the lists that read it.
        CompositionLocalProvider(
            LocalProUi provides ProUi(purchaseState.membership) { showingPro.value = true },
            LocalMonauraEditGate provides editGate,
            LocalTransactionCash provides TransactionCashEnvironment(
                app.customCurrencyRepository,
                settings.showCashInTransactionLists,
                refreshKey.intValue.toLong(),
                purchaseState.membership != null,
            ),
        ) {
            // Checks for a new version of the app; settings show its action.
            val updateAction = DistributionUpdateHost(
                allowAutomaticPrompt = top == MainNavigationLayer.MAIN,
                concealed = locked,
            )
            // A Box draws its children in order, later ones above. The lock overlay and the
            // privacy shield come last and cover every layer.
            Box(Modifier.fillMaxSize()) {
                // Composes content while the layer is in the visible set and marks it active only
                // when it is the top layer. A flagged layer also gets a back handler that clears
                // its flag, which removes the layer from the set.
                @Composable
                fun Layer(layer: MainNavigationLayer, content: @Composable () -> Unit) {
                    MonauraAnimatedLayer(layer in visible) {
                        MonauraNavigationLayer(active = layer == top) {
                            flags[layer]?.let { flag -> MonauraNativeBackHandler { flag.value = false } }
                            content()
                        }
                    }
                }
                // The home screen. Its callbacks set ids and session keys first, then raise the
                // flag of the layer they open.
                Layer(MainNavigationLayer.MAIN) {
                    MainRoute(
                        repository = app.mainRepository,
                        historyRepository = app.transactionHistoryRepository,
                        onEditTransaction = { openEntry(it, false) },
                        onCopyTransaction = { openEntry(it, true) },
                        onDataChanged = dataChanged,
                        statisticsRepository = app.statisticsRepository,
                        refreshKey = refreshKey.intValue,
                        statisticsComponentOrder = settings.statisticsComponentOrder,
                        hiddenStatisticsComponents = settings.hiddenStatisticsComponents,
                        accountingMonthStartDay = settings.accountingMonthStartDay,
                        preferencesRevision = preferencesRevision.intValue,
                        externalTab = externalMainTab.value,
                        externalTabRequest = externalMainRequest.intValue,
                        onAddTransaction = { openEntry(null, false) },
                        onShowTransactions = {
                            historyTransactionId.value = null
                            showingHistory.value = true
                        },
                        onOpenTransaction = {
                            historyTransactionId.value = it
                            showingHistory.value = true
                        },
                        onManageAccounts = {
                            accountInitialId.value = it
                            showingAccounts.value = true
                        },
                        onManageCategories = { showingCategories.value = true },
                        onOpenCalendar = {
                            calendarInitialDate.value = null
                            statisticsCalendarSessionKey.intValue += 1
                            showingStatisticsCalendar.value = true
                        },
                        onOpenCategory = { slice, start, end ->
                            categoryDetail.value = slice.categoryId?.let {
                                // Only a slice with a category id opens a detail. A slice without
                                // one sets null, which closes any detail that is already open.
                                CategoryDetailRequest(it, slice.name, slice.kind, start, end)
                            }
                        },
                        onOpenDailyReceipt = { showingDailyReceipt.value = true },
                        onOpenEarnings = { showingEarnings.value = true },
                        onOpenBudget = {
                            budgetInitialId.value = null
                            budgetSessionKey.intValue += 1
                            showingBudgets.value = true
                        },
                        onOpenBudgetDetail = {
                            budgetInitialId.value = it
                            budgetSessionKey.intValue += 1
                            showingBudgets.value = true
                        },
                        onOpenSettings = {
                            settingsStartsWithBackup.value = false
                            settingsSessionKey.intValue += 1
                            showingSettings.value = true
                        },
                        onOpenPro = { showingPro.value = true },
                        customCurrencyRepository = app.customCurrencyRepository,
                    )
                    // A category's statistics open over the statistics tab they came from.
                    categoryDetail.value?.let { request ->
                        MonauraNativeBackHandler { categoryDetail.value = null }
                        // Composed after MainRoute inside the MAIN layer, so it draws over it and
                        // shares MAIN's active state.
                        CategoryDetailRoute(
                            statisticsRepository = app.statisticsRepository,
                            historyRepository = app.transactionHistoryRepository,
                            customCurrencyRepository = app.customCurrencyRepository,
                            request = request,
                            onBack = { categoryDetail.value = null },
                            onEditTransaction = { openEntry(it, false) },
                            onCopyTransaction = { openEntry(it, true) },
                        )
                    }
                }
                Layer(MainNavigationLayer.CALENDAR) {
                    // A new session key, or the layer leaving composition, runs the dispose side
                    // of the previous effect on calendarOwner before a new one starts.
                    DisposableEffect(statisticsCalendarSessionKey.intValue) { CalendarOwnerDisposer(calendarOwner) }
                    CompositionLocalProvider(LocalViewModelStoreOwner provides calendarOwner) {
                        // key(...) makes a new session start from fresh route state, with
                        // initialDate as it stands at that moment.
                        key(statisticsCalendarSessionKey.intValue) {
                            StatisticsCalendarRoute(
                                statisticsRepository = app.statisticsRepository,
                                historyRepository = app.transactionHistoryRepository,
                                accountRepository = app.accountRepository,
                                initialDate = calendarInitialDate.value,
                                onClose = { showingStatisticsCalendar.value = false },
                            )
                        }
                    }
                }
                // The key is fixed, so the settings accounts page and the ACCOUNTS layer use the
                // same retained store.
                @Composable
                fun Accounts(onBack: () -> Unit) {
                    val key = "accounts"
                    DisposableEffect(key) { AccountStoreDisposable(activity, editorStores, key) }
                    CompositionLocalProvider(LocalViewModelStoreOwner provides editorStores.owner(key)) {
                        AccountRoute(
                            repository = app.accountRepository,
                            onBack = onBack,
                            initialAccountId = accountInitialId.value,
                            rates = remember(refreshKey.intValue) { app.currencyRepository.load() },
                            onChanged = dataChanged,
                        )
                    }
                }
                // The key includes the presentation, so NAVIGATION (the settings page and the
                // CATEGORIES layer) shares one store, while MODAL from the editor has its own.
                // shown is the flag this instance closes by default.
                @Composable
                fun Categories(presentation: CategoryPresentation, shown: MutableState<Boolean>, onBack: () -> Unit = { shown.value = false }) {
                    val key = "categories-${presentation.name}"
                    DisposableEffect(key) { CategoryStoreDisposable(activity, editorStores, key, shown) }
                    CompositionLocalProvider(LocalViewModelStoreOwner provides editorStores.owner(key)) {
                        CategoryRoute(
                            repository = app.categoryRepository,
                            presentation = presentation,
                            onBack = onBack,
                            onChanged = dataChanged,
                        )
                    }
                }
                // budgetOwner and budgetSessionKey are shared by the settings page and the BUDGETS
                // layer.
                @Composable
                fun Budgets(onClose: () -> Unit) {
                    DisposableEffect(budgetSessionKey.intValue) { BudgetStoreClearer(budgetOwner) }
                    CompositionLocalProvider(LocalViewModelStoreOwner provides budgetOwner) {
                        key(budgetSessionKey.intValue) {
                            BudgetRoute(
                                budgetRepository = app.budgetRepository,
                                initialBudgetId = budgetInitialId.value,
                                onClose = onClose,
                                onProRequired = { showingPro.value = true },
                                onOpenTransaction = {
                                    historyTransactionId.value = it
                                    showingHistory.value = true
                                },
                                refreshKey = refreshKey.intValue,
                            )
                        }
                    }
                }
                // Keyed on Unit, so the owner disposer effect ends only when this page leaves
                // composition. The base currency is read on each composition.
                @Composable
                fun CustomCurrency(onClose: () -> Unit) {
                    DisposableEffect(Unit) { CustomCurrencyOwnerDisposer(customCurrencyOwner) }
                    CompositionLocalProvider(LocalViewModelStoreOwner provides customCurrencyOwner) {
                        CustomCurrencyRoute(
                            repository = app.customCurrencyRepository,
                            initialCurrency = app.currencyRepository.load().baseCurrency,
                            onClose = onClose,
                            onProRequired = { showingPro.value = true },
                        )
                    }
                }
                // Settings render their feature pages through featurePage, reusing the same
                // helpers as the stand-alone layers.
                Layer(MainNavigationLayer.SETTINGS) {
                    DisposableEffect(settingsSessionKey.intValue) { SettingsOwnerDisposer(settingsOwner) }
                    CompositionLocalProvider(LocalViewModelStoreOwner provides settingsOwner) {
                        key(settingsSessionKey.intValue) {
                            SettingsRoute(
                                personalizationRepository = app.personalizationRepository,
                                tagRepository = app.tagRepository,
                                currencyRepository = app.currencyRepository,
                                backupRepository = app.backupRepository,
                                csvRepository = app.csvRepository,
                                reminderRepository = app.reminderRepository,
                                onBack = { showingSettings.value = false },
                                onSettingsChanged = { preferencesRevision.intValue += 1 },
                                onDataChanged = dataChanged,
                                onRestored = dataChanged,
                                onOpenLanguage = OpenLanguageSettingsAction(activity),
                                featurePage = { destination, back ->
                                    when (destination) {
                                        // The back lambda comes from settings, so leaving one of
                                        // these pages returns to settings instead of clearing a
                                        // layer flag. Other destinations add nothing here.
                                        SettingsDestination.ACCOUNTS -> Accounts(back)
                                        SettingsDestination.CATEGORIES -> Categories(CategoryPresentation.NAVIGATION, showingSettings, back)
                                        SettingsDestination.BUDGETS -> Budgets(back)
                                        SettingsDestination.CUSTOM_CURRENCY -> CustomCurrency(back)
                                        else -> Unit
                                    }
                                },
                                startDestination = if (settingsStartsWithBackup.value) SettingsDestination.BACKUP else SettingsDestination.ROOT,
                                updateAction = updateAction,
                            )
                        }
                    }
                }
                // The default onBack clears showingCategories.
                Layer(MainNavigationLayer.CATEGORIES) {
                    Categories(CategoryPresentation.NAVIGATION, showingCategories)
                }
                Layer(MainNavigationLayer.ACCOUNTS) { Accounts { showingAccounts.value = false } }
                Layer(MainNavigationLayer.BUDGETS) { Budgets { showingBudgets.value = false } }
                Layer(MainNavigationLayer.HISTORY) {
                    // Keyed on Unit, so historyOwner's disposer effect ends when the layer leaves
                    // composition, and not when initialTransactionId changes.
                    DisposableEffect(Unit) { HistoryStoreClearer(historyOwner) }
                    CompositionLocalProvider(LocalViewModelStoreOwner provides historyOwner) {
                        TransactionHistoryRoute(
                            repository = app.transactionHistoryRepository,
                            customCurrencyRepository = app.customCurrencyRepository,
                            onBack = { showingHistory.value = false },
                            onEditTransaction = { openEntry(it, false) },
                            onCopyTransaction = { openEntry(it, true) },
                            onDataChanged = dataChanged,
                            initialTransactionId = historyTransactionId.value,
                            accountingMonthStartDay = settings.accountingMonthStartDay,
                            refreshKey = refreshKey.intValue,
                        )
                    }
                }
                Layer(MainNavigationLayer.TRANSACTION) {
                    // A new session number gives a new key, so the DisposableEffect disposes of
                    // the previous session and editorStores.owner hands out a fresh store.
                    val key = "transaction-entry-${entrySessionKey.intValue}"
                    DisposableEffect(key) {
                        EntryStoreDisposer(activity, editorStores, key, showingTransaction)
                    }
                    // Closing clears the screenshot id as well, so the next entry does not reopen
                    // the draft.
                    val close = {
                        showingTransaction.value = false
                        entryScreenshotId.value = null
                    }
                    // A screenshot draft opens the editor prefilled; its repository counts the save.
                    val screenshot = rememberMonauraOutgoingValue(showingTransaction.value, entryScreenshotId.value)?.let { rememberScreenshotEditor(app, it) }
                    // Used only to run the screenshot cancellation, which suspends.
                    val scope = rememberCoroutineScope()
                    CompositionLocalProvider(LocalViewModelStoreOwner provides editorStores.owner(key)) {
                        // With a screenshot, its repository and prefill replace the normal ones,
                        // and inputPending stays true while that screenshot is still being read.
                        TransactionEntryRoute(
                            repository = screenshot?.repository ?: app.transactionEntryRepository,
                            customCurrencyRepository = app.customCurrencyRepository,
                            mediaStore = app.transactionMediaStore,
                            initialTransactionId = entrySourceTransactionId.value,
                            copySource = copyEntrySource.value,
                            preferredAccountId = entryPreferredAccountId.value,
                            categoryRefreshKey = refreshKey.intValue,
                            fieldOrder = settings.transactionFieldOrder,
                            cashEffect = settings.entryCashEffect,
                            cashEffectSound = settings.entryCashEffectSoundEnabled,
                            onManageCategories = { showingEntryCategories.value = true },
                            protected = settings.privacyShieldEnabled,
                            onCancel = {
                                if (screenshot == null) close()
                                else scope.launch { cancelScreenshotEditor(screenshot, app, close) }
                            },
                            onSaved = {
                                close()
                                dataChanged()
                            },
                            initialExpenseOptions = preparedExpense.value,
                            createId = rememberSaveable(key) { java.util.UUID.randomUUID().toString() },
                            prefill = screenshot?.prefill,
                            inputPending = screenshot?.isReading(setOf(screenshot.id)) == true,
                        )
                    }
                }
                Layer(MainNavigationLayer.TRANSACTION_CATEGORIES) {
                    // The MODAL presentation keeps its own store, apart from the categories opened
                    // from navigation.
                    Categories(CategoryPresentation.MODAL, showingEntryCategories)
                }
                Layer(MainNavigationLayer.EARNINGS) {
                    EarningsScreen(
                        customCurrencyRepository = app.customCurrencyRepository,
                        onClose = { showingEarnings.value = false },
                    )
                }
                Layer(MainNavigationLayer.RECEIPT) {
                    // Keyed on Unit, so the receipt owner's disposer effect ends when the layer
                    // leaves composition.
                    DisposableEffect(Unit) { ReceiptOwnerDisposer(receiptOwner) }
                    CompositionLocalProvider(LocalViewModelStoreOwner provides receiptOwner) {
                        DailyReceiptRoute(
                            historyRepository = app.transactionHistoryRepository,
                            currencyRepository = app.currencyRepository,
                            customCurrencyRepository = app.customCurrencyRepository,
                            cashEffect = settings.entryCashEffect,
                            onClose = { showingDailyReceipt.value = false },
                        )
                    }
                }
                Layer(MainNavigationLayer.STARTUP) {
                    // One store per composition of this layer, used to record that a startup
                    // screen was dismissed.
                    val store = remember { StartupExperienceStore(app) }
                    // Onboarding is shown for ONBOARDING, and What's New for any other non-MAIN
                    // value. Both set MAIN when done, which removes STARTUP from the visible set.
                    if (rememberMonauraOutgoingValue(MainNavigationLayer.STARTUP in visible, startupDestinationName.value) == StartupDestination.ONBOARDING.name) {
                        OnboardingScreen(onComplete = {
                            store.completeOnboarding()
                            startupDestinationName.value = StartupDestination.MAIN.name
                        })
                    } else {
                        WhatsNewScreen(onDismiss = {
                            store.markWhatsNewRead()
                            startupDestinationName.value = StartupDestination.MAIN.name
                        })
                    }
                }
                Layer(MainNavigationLayer.CUSTOM_CURRENCY) { CustomCurrency { showingCustomCurrency.value = false } }
                Layer(MainNavigationLayer.PRO) {
                    // The arguments are positional and must stay in the order ProPaywallRoute
                    // declares.
                    ProPaywallRoute(
                        purchaseState,
                        { showingPro.value = false },
                        { app.purchases.purchase(activity, it) },
                        RestorePurchasesAction(app.purchases),
                        { forcePurchaseRefresh(app) },
                        { app.purchases.manage(activity) },
                        { app.purchases.redeem(activity) },
                        ClearMessageAction(app.purchases),
                        SubmitCodeAction(app.purchases),
                        ConfirmCodeMoveAction(app.purchases),
                        DismissCodeRedemptionAction(app.purchases),
                    )
                }
                // Lives outside every Layer, so it is composed whatever the stack holds; concealed
                // follows the lock.
                TransactionSettlementHost(
                    repository = app.transactionHistoryRepository,
                    concealed = locked,
                    onDataChanged = dataChanged,
                )
                // At once, without the layer motion: a fade-in would show the ledger through the lock on return.
                if (locked) MonauraNavigationLayer(active = true) {
                    // canAuthenticate is false when the device has no secure lock, and
                    // MainActivity then launches no prompt.
                    AppLockOverlay(
                        canAuthenticate = activity.canAuthenticate(),
                        onUnlock = RequestAppUnlockAction(activity),
                        modifier = Modifier.fillMaxSize(),
                    )
                }
                // Covers the window while the app is not in front, so recents show no data.
                if (settings.privacyShieldEnabled && !lifecycle.isAtLeast(Lifecycle.State.RESUMED)) {
                    // Drawn after the lock overlay, so it sits above everything. Input on it goes
                    // to PointerConsumeHandler.
                    PrivacyShieldOverlay(
                        Modifier
                            .fillMaxSize()
                            .pointerInput(Unit, PointerConsumeHandler),
                    )
                }
            }
        }
    }
}
