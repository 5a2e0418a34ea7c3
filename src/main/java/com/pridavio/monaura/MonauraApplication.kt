/*
 * Acts as the app-wide holder of lazily created singletons: the database, the purchase provider,
 * the repositories, the screenshot saver and the backup repository. Most of them build on the
 * shared database and the repository factory. Startup work runs only in the main process. It first
 * recovers a pending backup switch, blocking until done, then starts widgets, reclaims stale media
 * captures and refreshes currency rates in the background. Two version counters let observers
 * react to restores and to rate refreshes.
 */
package com.pridavio.monaura

import android.app.ActivityManager
import android.app.Application
import android.os.Build
import android.os.Process
import com.pridavio.monaura.core.database.MonauraDatabase
import com.pridavio.monaura.core.database.backup.BackupSwitch
import com.pridavio.monaura.core.database.backup.RoomTableBackupRepository
import com.pridavio.monaura.core.domain.ProAccess
import com.pridavio.monaura.screenshot.ScreenshotSaver
import com.pridavio.monaura.screenshot.ScreenshotStore
import com.pridavio.monaura.widgets.WidgetRuntime
import java.io.File
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow

class MonauraApplication : Application() {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the rest of the scope.
     */
    private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Only incremented, never read here, so collectors react to the change itself: a first restore
     * moves it from 0 to 1.
     */
    val backupRestoreVersion = MutableStateFlow(0)
    val currencyRefreshVersion = MutableStateFlow(0)

    internal val widgets by lazy { WidgetRuntime(this) }

    private val database by lazy { MonauraDatabase.create(this, true) }
    internal val purchases by lazy { createPurchaseProvider(this) }
    /**
     * Reads the purchase state on every call, so a later membership change is seen; the first call
     * creates the purchase provider.
     */
    private val proAccess = ProAccess { purchases.state.value.membership != null }
    private val repositories by lazy {
        AppRepositoryFactory.create(
            database = database,
            context = this,
            proAccess = proAccess,
        )
    }
    internal val screenshotStore by lazy {
        ScreenshotStore(File(filesDir, "screenshot"))
    }
    internal val screenshotSaver by lazy {
        ScreenshotSaver(
            store = screenshotStore,
            version = "1.0.2",
            hasPro = { purchases.state.value.membership != null },
            exists = { transactionId ->
                database.ledgerDao().transaction(transactionId) != null
            },
            create = { transaction -> transactionEntryRepository.create(transaction) },
        )
    }
    val backupRepository by lazy {
        // Runs after a restore. A failing reschedule is caught so the currency counter is still
        // bumped.
        RoomTableBackupRepository(this, database) {
            backupRestoreVersion.value += 1
            runCatching { reminderRepository.reschedule() }
            currencyRefreshVersion.value += 1
        }
    }
    val csvRepository by lazy { repositories.csv }
    val reminderRepository by lazy { AndroidReminderRepository(this, database) }

    val accountRepository by lazy { repositories.account }

    val transactionEntryRepository by lazy { repositories.transactionEntry }

    val transactionMediaStore by lazy { repositories.transactionMedia }

    val mainRepository by lazy { repositories.main }

    val transactionHistoryRepository by lazy { repositories.transactionHistory }

    val categoryRepository by lazy { repositories.category }

    val tagRepository by lazy { repositories.tag }

    val personalizationRepository by lazy { repositories.personalization }

    val currencyRepository by lazy { repositories.currency }

    val statisticsRepository by lazy { repositories.statistics }

    val budgetRepository by lazy { repositories.budget }

    val customCurrencyRepository by lazy { repositories.customCurrency }

    override fun onCreate() {
        super.onCreate()
        // Other processes of the app skip all startup work below.
        if (!isMainProcess()) return
        val pending = File(filesDir, "backup_switch")
        // runBlocking makes recovery finish before widgets or repositories touch the database.
        if (pending.exists()) {
            runBlocking(Dispatchers.IO) {
                BackupSwitch.recover(
                    context = this@MonauraApplication,
                    db = database.openHelper.writableDatabase,
                )
            }
        }
        widgets.start()
        // A failure here is swallowed so it cannot abort app startup.
        runCatching { transactionMediaStore.reclaimStaleCaptures() }
        applicationScope.launch {
            val settings = currencyRepository.load()
            // Skips the network call unless the stored settings say a refresh is due now.
            if (!settings.needsAutomaticRefresh(Instant.now())) return@launch
            try {
                currencyRepository.refreshRates()
                currencyRefreshVersion.value += 1
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
            }
        }
    }

    internal val widgetDatabase: MonauraDatabase
        get() = database

    private fun isMainProcess(): Boolean {
        val processName = if (Build.VERSION.SDK_INT >= 28) {
            getProcessName()
        } else {
            getSystemService(ActivityManager::class.java)
                ?.runningAppProcesses
                ?.firstOrNull { process -> process.pid == Process.myPid() }
                ?.processName
        }
        // An unknown name counts as the main process, as when the pre-28 lookup finds no matching
        // pid.
        return processName == null || processName == packageName
    }

}
