/*
 * Keeps the app's home-screen widgets drawn and runs the keypad widget that records transactions.
 * Changes to two preference files, to watched database tables and to the backup-restore version
 * trigger a refresh. A refresh builds a model for each widget id (summary, calendar, budget or
 * keypad), pushes a layout through AppWidgetManager, then arms an alarm for the next local
 * midnight. The keypad's in-progress entry lives in a JSON draft file shared by readDraft and
 * writeDraft: action edits it and save turns it into a ledger transaction. One Mutex serialises
 * draft edits, saves and redraws, so code that already holds it calls updateUnsafe instead of
 * update.
 */
package com.pridavio.monaura.widgets

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.util.AtomicFile
import androidx.core.content.edit
import androidx.room.InvalidationTracker
import com.pridavio.monaura.MonauraApplication
import com.pridavio.monaura.core.domain.AccountingMonth
import com.pridavio.monaura.core.domain.BudgetStatus
import com.pridavio.monaura.core.domain.TransactionEntryOptions
import com.pridavio.monaura.core.domain.remainingCalendarDays
import com.pridavio.monaura.core.model.CurrencyCode
import com.pridavio.monaura.core.model.Money
import com.pridavio.monaura.core.model.NewLedgerTransaction
import com.pridavio.monaura.core.model.TransactionKind
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Clock
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class WidgetRuntime(private val app: MonauraApplication, private val clock: Clock = Clock.systemUTC()) {
    /**
     * SupervisorJob lets one failed refresh or collector fail without cancelling the scope's other
     * coroutines. Work runs on the IO dispatcher because it touches files, preferences and the
     * database.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Guards the draft file and widget redraws. A kotlinx Mutex is not reentrant, so code that
     * already holds it must call updateUnsafe directly.
     */
    private val mutex = Mutex()
    /**
     * Per-widget settings are stored here under the keys "period.<id>" and "budget.<id>", keyed by
     * app widget id.
     */
    private val preferences = app.getSharedPreferences("desktop_widgets_v1", Context.MODE_PRIVATE)
    val pendingSave = MutableStateFlow<String?>(null)
    /**
     * The pending debounced refresh, replaced on every requestRefresh.
     */
    private var refreshJob: Job? = null

    /**
     * Set by the first start so listeners and observers are added only once; later calls return
     * early.
     */
    private var observing = false
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly. A lambda
     * passed inline could be collected and stop firing.
     */
    private val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> requestRefresh() }

    /**
     * Lives under noBackupFilesDir, so the in-progress keypad entry is left out of automatic
     * backups.
     */
    private val draftFile: File
        get() = File(app.noBackupFilesDir, "widgets/keypad-v1.json")

    /**
     * Built anew from the app context on every access.
     */
    private val words: WidgetWords
        get() = WidgetWords(app)

    fun start() {
        if (observing) return
        observing = true
        // A change to any key in either file triggers a debounced refresh of every widget.
        listOf("monaura_personalization_preferences", "monaura_currency_preferences").forEach { name ->
            app.getSharedPreferences(name, Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(preferenceListener)
        }
        // Each emission of the restore version redraws at once through the locked update, not
        // through the debounced path.
        scope.launch { app.backupRestoreVersion.collect { update() } }
        scope.launch {
            // Any invalidation of these tables schedules a debounced refresh.
            app.widgetDatabase.invalidationTracker.addObserver(object : InvalidationTracker.Observer(
                "accounts", "categories", "budgets", "ledger_daily_summaries",
            ) {
                override fun onInvalidated(tables: Set<String>) = requestRefresh()
            })
            // Draws once as soon as observing begins, so widgets show current data without waiting
            // for a change.
            requestRefresh()
        }
    }

    fun requestRefresh() {
        // Debounce: a burst of changes within 180 ms cancels the earlier pending jobs and yields
        // one update. Cancelling can also stop an update that is already running, which
        // ensureActive in updateUnsafe notices between widgets.
        refreshJob?.cancel()
        refreshJob = scope.launch { delay(180); update() }
    }

    /**
     * Unset ids fall back to "day". summary treats any value other than "week" or "month" as a
     * single day.
     */
    fun period(id: Int): String = preferences.getString("period.$id", "day") ?: "day"
    fun budget(id: Int): String? = preferences.getString("budget.$id", null)
    /**
     * A null argument leaves that setting untouched. commit = true writes synchronously, so the
     * refresh below reads the new values.
     */
    fun configure(id: Int, period: String? = null, budget: String? = null) {
        preferences.edit(commit = true) {
            period?.let { putString("period.$id", it) }
            budget?.let { putString("budget.$id", it) }
        }
        start()
        requestRefresh()
    }

    /**
     * Drops both settings for each removed widget id; ids with no stored keys are ignored.
     */
    fun delete(ids: IntArray) = preferences.edit(commit = true) {
        ids.forEach { remove("period.$it"); remove("budget.$it") }
    }

    /**
     * Any failure, such as a missing file on first use or unparsable content, yields a fresh draft
     * in the base currency. That draft is written back so later reads find it.
     */
    fun readDraft(): WidgetDraft = runCatching {
        WidgetDraft.parse(draftFile.readText())
    }.getOrElse {
        WidgetDraft(currency = app.currencyRepository.load().baseCurrency.name).also(::writeDraft)
    }

    private fun writeDraft(draft: WidgetDraft) {
        draftFile.parentFile!!.mkdirs()
        // AtomicFile writes to a side file and replaces the draft only on finishWrite, so a crash
        // mid-write leaves the previous draft readable. failWrite discards the partial output
        // before the error is rethrown.
        val file = AtomicFile(draftFile)
        val output = file.startWrite()
        try {
            output.write(draft.json().toByteArray()); file.finishWrite(output)
        } catch (error: Exception) {
            file.failWrite(output); throw error
        }
    }

    /**
     * Builds the keypad model from the stored draft. A missing account or category is filled in on
     * this copy only; the file is not written here.
     */
    private suspend fun keypad(): WidgetModel {
        val draft = readDraft()
        val kind = if (draft.kind == "income") TransactionKind.INCOME else TransactionKind.EXPENSE
        val options = app.transactionEntryRepository.loadOptions(kind)
        if (draft.accountId == null) {
            // Uses the default account only while it still appears among the options, otherwise
            // the first account, otherwise null.
            draft.accountId = options.defaultAccountId
                ?.takeIf { id -> options.accounts.any { it.id == id } }
                ?: options.accounts.firstOrNull()?.id
        }
        if (draft.categoryId == null) draft.categoryId = options.categories.firstOrNull()?.id
        // The pickable items depend on the draft's current page; the main page shows none.
        val choices = when (draft.page) {
            "account" -> options.accounts.map { WidgetChoice(it.id, "${it.name} · ${it.currency.name}") }
            "category" -> options.categories.map { WidgetChoice(it.id, it.name) }
            "currency" -> CurrencyCode.entries.map { WidgetChoice(it.name, it.name) }
            else -> emptyList()
        }
        // error is set when there are no accounts or no categories to save to. The account and
        // category names fall back to placeholder words when their ids match nothing.
        return base(WidgetKind.KEYPAD).copy(
            currency = draft.currency,
            draft = draft,
            error = if (options.accounts.isEmpty() || options.categories.isEmpty()) words.text("missing") else null,
            choices = choices,
            categoryName = options.categories.firstOrNull { it.id == draft.categoryId }?.name ?: words.text("category"),
            accountName = options.accounts.firstOrNull { it.id == draft.accountId }?.name ?: words.text("account"),
        )
    }

    /**
     * Applies one keypad command to the draft and redraws only keypad widgets. A non-null token
     * that differs from the draft id makes the command a no-op; this happens for a widget drawn
     * before the last save replaced the id.
     */
    suspend fun action(id: Int, command: String, token: String? = null) {
        mutex.withLock {
            val draft = readDraft()
            if (token != null && token != draft.id) return
            when (command) {
                "account", "category", "currency" -> { draft.page = command; draft.offset = 0 }
                "back" -> { draft.page = "main"; draft.offset = 0 }
                "previous" -> draft.offset = (draft.offset - 6).coerceAtLeast(0)
                "next" -> if (draft.offset + 6 < keypad().choices.size) draft.offset += 6
                else -> when {
                    command.startsWith("pick:") -> {
                        val value = command.removePrefix("pick:")
                        // keypad() rereads the stored draft, whose page matches draft.page here. A
                        // picked id is therefore accepted only if it is among the current page's
                        // choices.
                        if (keypad().choices.none { it.id == value }) return
                        when (draft.page) {
                            "account" -> draft.accountId = value
                            "category" -> draft.categoryId = value
                            "currency" -> draft.currency = value
                        }
                        // A successful pick returns to the main page and clears any earlier save
                        // message.
                        draft.page = "main"; draft.offset = 0; draft.message = null
                    }
                    else -> draft.edit(command)
                }
            }
            val kind = if (draft.kind == "income") TransactionKind.INCOME else TransactionKind.EXPENSE
            val options = app.transactionEntryRepository.loadOptions(kind)
            // Fills a missing account or category before storing, so the stored draft names one
            // whenever options exist.
            reconcile(draft, options)
            writeDraft(draft)
            // The mutex is already held here, so the unlocked variant is called. Only keypad
            // widgets change on an edit.
            updateUnsafe(true)
        }
    }

    /**
     * A token that is not the current draft id returns without redrawing. With app lock enabled,
     * an unauthenticated call throws before the try, so the caller receives the error and no
     * message is stored.
     */
    suspend fun save(token: String?, authenticated: Boolean = false) {
        mutex.withLock {
            val draft = readDraft()
            if (draft.id != token) return
            if (app.personalizationRepository.load().appLockEnabled && !authenticated) {
                throw IllegalStateException("authentication_required")
            }
            try {
                val currency = CurrencyCode.valueOf(draft.currency)
                // A trailing decimal point left from typing is dropped, so "12." parses as 12.
                val value = BigDecimal(draft.amount.trimEnd('.'))
                // The amount must be positive and have no more decimals than the currency allows.
                // With two minor digits, "12.50" strips to scale 1 and passes, while "12.345" has
                // scale 3 and fails.
                require(value.signum() > 0 && value.stripTrailingZeros().scale() <= currency.minorUnitScale) {
                    words.text("precision")
                }
                val kind = if (draft.kind == "income") TransactionKind.INCOME else TransactionKind.EXPENSE
                val repository = app.transactionEntryRepository
                val options = repository.loadOptions(kind)
                reconcile(draft, options)
                // Any failure here or in the checks above lands in the catch below, which stores
                // the "failed" text in the draft.
                require(options.accounts.any { it.id == draft.accountId } && options.categories.any { it.id == draft.categoryId }) {
                    words.text("missing")
                }
                val ledgerDao = app.widgetDatabase.ledgerDao()
                // A transaction with this draft id may already exist from an earlier attempt.
                if (ledgerDao.transaction(draft.id) == null) {
                repository.create(
                    NewLedgerTransaction(
                        id = draft.id,
                        amount = Money.from(value),
                        kind = kind,
                        currency = currency,
                        sourceAccountId = draft.accountId!!,
                        categoryId = draft.categoryId,
                        aggregationTimeZoneIdentifier = ZoneId.systemDefault().id,
                        timestamp = clock.instant(),
                    ),
                )
                }
                // The copy keeps kind, account, category and currency for the next entry. The new
                // id makes tokens in earlier-drawn views stale, so an old button cannot save the
                // same entry twice.
                val refreshed = draft.copy(
                    id = UUID.randomUUID().toString(),
                    amount = "0",
                    page = "main",
                    offset = 0,
                    message = words.text("saved"),
                )
                writeDraft(refreshed)
            } catch (error: CancellationException) {
                // Cancellation is rethrown so it is not turned into a "failed" message.
                throw error
            } catch (error: Exception) {
                draft.message = words.text("failed")
                writeDraft(draft)
            }
            // Redraws every widget, since a new transaction can change summaries, the calendar and
            // budgets as well.
            updateUnsafe(false)
        }
    }

    /**
     * Uses the same defaults as keypad: the default account if it is still offered, else the first
     * account, and the first category.
     */
    private fun reconcile(draft: WidgetDraft, options: TransactionEntryOptions) {
        if (draft.accountId == null) draft.accountId =
            options.defaultAccountId?.takeIf { id -> options.accounts.any { it.id == id } }
                ?: options.accounts.firstOrNull()?.id
        if (draft.categoryId == null) draft.categoryId = options.categories.firstOrNull()?.id
    }

    /**
     * Fields shared by every widget: the local date, base currency, accent, and whether the system
     * is in night mode.
     */
    fun base(kind: WidgetKind): WidgetModel {
        val preferences = app.personalizationRepository.load()
        val today = clock.instant().atZone(ZoneId.systemDefault()).toLocalDate()
        val night = app.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK ==
            android.content.res.Configuration.UI_MODE_NIGHT_YES
        return WidgetModel(
            kind = kind,
            date = today,
            currency = app.currencyRepository.load().baseCurrency.name,
            accent = preferences.accentPreset.storageValue,
            dark = night,
        )
    }

    /**
     * Picks a builder by widget kind. Any failure other than cancellation becomes an error model
     * titled by the lowercased kind name, for example "budget" for BUDGET.
     */
    suspend fun model(kind: WidgetKind, id: Int): WidgetModel {
        val base = base(kind)
        return try {
            when (kind) {
                WidgetKind.KEYPAD -> keypad()
                WidgetKind.SUMMARY -> summary(base, period(id))
                WidgetKind.CALENDAR -> calendar(base)
                WidgetKind.BUDGET -> {
                    val choices = app.widgetDatabase.ledgerDao().allBudgets().map { WidgetChoice(it.id, it.name) }
                    val selected = budget(id)
                    // A widget with no stored budget, or whose budget is no longer listed, asks
                    // the user to choose and offers the available budgets.
                    if (selected == null || choices.none { it.id == selected }) {
                        base.copy(
                            title = words.text("budget"),
                            error = words.text("choose"),
                            budgets = choices,
                        )
                    } else {
                        val managed = app.budgetRepository.loadBudget(selected)
                        if (managed == null) {
                            base.copy(
                                error = words.text("choose"),
                                budgets = choices,
                            )
                        } else {
                            val now = clock.instant()
                            val zone = ZoneId.of(managed.timeZoneIdentifier)
                            val daysLeft = managed.range.remainingCalendarDays(now, managed.timeZoneIdentifier)
                            // active holds only while now lies inside the half-open range and the
                            // status is ACTIVE. A paused budget within its range is not active.
                            val active = now >= managed.range.startInclusive &&
                                now < managed.range.endExclusive && managed.status == BudgetStatus.ACTIVE
                            val buckets = app.budgetRepository.loadWidgetChart(managed.id, now)
                            val labelFormat = DateTimeFormatter.ofPattern("M/d")
                            // Cumulative spending, starting from zero at the budget start.
                            val points = buildList {
                                add(managed.range.startInclusive.atZone(zone).toLocalDate()
                                    .format(labelFormat) to BigDecimal.ZERO)
                                // With buckets of 10 and 5, the points become (start, 0), (first
                                // label, 10), (second label, 15).
                                buckets.fold(BigDecimal.ZERO) { total, bucket ->
                                    val next = total + bucket.amount
                                    // Stepping back one nanosecond labels a bucket that ends at
                                    // midnight with its last day instead of the following day.
                                    val label = bucket.endExclusive.minusNanos(1)
                                        .atZone(zone).toLocalDate().format(labelFormat)
                                    add(label to next)
                                    next
                                }
                            }
                            // nearLimit compares spent × 100 with amount × threshold. With amount
                            // 500 and threshold 80, it turns true once spent reaches 400.
                            base.copy(
                                currency = managed.currencyCode,
                                title = managed.name,
                                range = dateRange(
                                    managed.range.startInclusive.atZone(zone).toLocalDate(),
                                    managed.range.endExclusive.minusNanos(1).atZone(zone).toLocalDate(),
                                ),
                                expense = managed.spent,
                                points = points,
                                budgetId = managed.id,
                                limit = managed.amount,
                                daysLeft = daysLeft,
                                daily = if (active && daysLeft > 0L && managed.remaining.signum() > 0) {
                                    // Daily allowance to ten decimals: remaining 100 with 3 days
                                    // left gives 33.3333333333. It is null when the budget is
                                    // inactive, no days remain or nothing remains.
                                    managed.remaining.divide(BigDecimal.valueOf(daysLeft), 10, RoundingMode.HALF_EVEN)
                                } else null,
                                paused = managed.status == BudgetStatus.PAUSED,
                                ended = now >= managed.range.endExclusive,
                                upcoming = now < managed.range.startInclusive,
                                nearLimit = managed.isAlertEnabled && managed.amount.signum() > 0 &&
                                    managed.spent.multiply(BigDecimal(100)) >=
                                    managed.amount.multiply(BigDecimal.valueOf(managed.alertThreshold)),
                                budgets = choices,
                            )
                        }
                    }
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            base.copy(title = words.text(kind.name.lowercase(Locale.ROOT)), error = words.text("unavailable"))
        }
    }

    private suspend fun summary(base: WidgetModel, raw: String): WidgetModel {
        val today = clock.instant().atZone(ZoneId.systemDefault()).toLocalDate()
        val zone = ZoneId.systemDefault()
        // Periods are half-open date pairs. Day runs from today to tomorrow, week from Monday to
        // the next Monday, and month comes from AccountingMonth with the configured start day.
        val period = when (raw) {
            "week" -> {
                val start = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                start to start.plusWeeks(1)
            }
            "month" -> AccountingMonth.range(
                today,
                app.personalizationRepository.load().accountingMonthStartDay,
            )
            else -> today to today.plusDays(1)
        }
        // Week and month charts get one point per date, labelled by day of month, with zero where
        // the snapshot has no daily entry. A week gives seven points.
        val snapshot = app.statisticsRepository.loadSnapshot(
            period.first.atStartOfDay(zone).toInstant(),
            period.second.atStartOfDay(zone).toInstant(),
            zone.id,
        )
        // A single day is split into six four-hour buckets; longer periods use one point per day.
        val points = if (raw == "day") {
            (0..5).map { index ->
                val start = period.first.atTime(index * 4, 0).atZone(zone).toInstant()
                // The last bucket ends at the next day's start, since atTime(24, 0) is not a valid
                // time.
                val end = if (index == 5) {
                    period.second.atStartOfDay(zone).toInstant()
                } else period.first.atTime((index + 1) * 4, 0).atZone(zone).toInstant()
                // Each bucket is its own snapshot query, so a day view makes six queries on top of
                // the period query.
                val bucket = app.statisticsRepository.loadSnapshot(start, end, zone.id)
                "%02d".format(index * 4) to bucket.expense
            }
        } else generateSequence(period.first) { it.plusDays(1).takeIf { date -> date < period.second } }
            .map { date ->
                date.dayOfMonth.toString() to (snapshot.dailyPoints.firstOrNull { it.date == date }
                    ?.expense ?: BigDecimal.ZERO)
            }.toList()
        // The range label shows the last included day, so a week starting 3/4 shows "3/4–3/10".
        return base.copy(
            currency = snapshot.currencyCode,
            title = words.text(when (raw) { "week" -> "week"; "month" -> "month"; else -> "today" }),
            range = dateRange(period.first, period.second.minusDays(1)),
            income = snapshot.income,
            expense = snapshot.expense,
            points = points,
        )
    }

    private suspend fun calendar(base: WidgetModel): WidgetModel {
        // First day of the current local month. The snapshot spans from here up to the next
        // month's first day.
        val month = clock.instant().atZone(ZoneId.systemDefault()).toLocalDate().withDayOfMonth(1)
        val zone = ZoneId.systemDefault()
        val snapshot = app.statisticsRepository.loadSnapshot(
            month.atStartOfDay(zone).toInstant(),
            month.plusMonths(1).atStartOfDay(zone).toInstant(),
            zone.id,
        )
        // Every day of the month gets an entry, with zero income and expense where the snapshot
        // has no point.
        val days = (1..month.lengthOfMonth()).map { day ->
            val date = month.withDayOfMonth(day)
            val point = snapshot.dailyPoints.firstOrNull { it.date == date }
            WidgetDay(date, point?.income ?: BigDecimal.ZERO, point?.expense ?: BigDecimal.ZERO)
        }
        return base.copy(
            currency = snapshot.currencyCode,
            title = month.format(
                DateTimeFormatter.ofPattern("yyyy MMM", Locale.getDefault()),
            ),
            income = snapshot.income,
            expense = snapshot.expense,
            days = days,
        )
    }

    private fun dateRange(start: LocalDate, end: LocalDate): String {
        val format = DateTimeFormatter.ofPattern("M/d")
        // A single day shows one date; otherwise the result is "start–end", for example
        // "3/1–3/31".
        return start.format(format) + if (start == end) "" else "–${end.format(format)}"
    }

    /**
     * Locked entry point for callers that do not hold the mutex. onlyKeypad skips the other widget
     * kinds.
     */
    suspend fun update(onlyKeypad: Boolean = false) {
        mutex.withLock { updateUnsafe(onlyKeypad) }
    }

    // Callers must already hold the mutex.
    private suspend fun updateUnsafe(onlyKeypad: Boolean = false) {
        val manager = AppWidgetManager.getInstance(app)
        var any = false
        // Widgets are visited in the order of the providers map.
        providers.forEach { (kind, provider) ->
            if (onlyKeypad && kind != WidgetKind.KEYPAD) return@forEach
            manager.getAppWidgetIds(ComponentName(app, provider)).forEach { id ->
                any = true
                // Lets a refresh cancelled by a newer requestRefresh stop before building the next
                // widget.
                ensureActive()
                val model = model(kind, id)
                val options = manager.getAppWidgetOptions(id)
                manager.updateAppWidget(id, WidgetHostLayout.build(app, id, model, options))
            }
        }
        // The midnight alarm is armed only when at least one widget of the visited kinds exists.
        if (any) scheduleMidnight()
    }

    private suspend fun ensureActive() = coroutineContext.ensureActive()

    private fun scheduleMidnight() {
        val alarm = app.getSystemService(AlarmManager::class.java)!!
        // Request code 0 with FLAG_UPDATE_CURRENT gives an equal PendingIntent every time, so
        // AlarmManager replaces the earlier alarm instead of adding another.
        val intent = PendingIntent.getBroadcast(
            app, 0,
            Intent(app, SummaryWidgetProvider::class.java).setAction(ACTION_REFRESH),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Start of the next local day, so date-based widgets roll over. At 23:10 on the 5th, this
        // is 00:00 on the 6th.
        val nextMidnight = clock.instant().atZone(ZoneId.systemDefault())
            .toLocalDate()
            .plusDays(1)
            .atStartOfDay(ZoneId.systemDefault())
            .toInstant()
            .toEpochMilli()
        // From Android 12, exact alarms need permission; without it an inexact alarm is set. RTC
        // does not wake the device, so the alarm may fire only when the device next wakes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarm.canScheduleExactAlarms()) {
            alarm.setAndAllowWhileIdle(AlarmManager.RTC, nextMidnight, intent)
            return
        }
        alarm.setExactAndAllowWhileIdle(AlarmManager.RTC, nextMidnight, intent)
    }

    companion object {
        /**
         * Broadcast action that the midnight alarm sends to SummaryWidgetProvider.
         */
        const val ACTION_REFRESH = "com.pridavio.monaura.widgets.REFRESH"
        /**
         * mapOf keeps insertion order, so updates visit summary, budget, calendar, then keypad.
         */
        val providers: Map<WidgetKind, Class<out MonauraWidgetProvider>> = mapOf(
            WidgetKind.SUMMARY to SummaryWidgetProvider::class.java,
            WidgetKind.BUDGET to BudgetWidgetProvider::class.java,
            WidgetKind.CALENDAR to CalendarWidgetProvider::class.java,
            WidgetKind.KEYPAD to KeypadWidgetProvider::class.java,
        )
    }
}
