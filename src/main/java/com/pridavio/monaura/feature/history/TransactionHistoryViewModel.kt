/*
 * Drives a transaction history screen by keeping one immutable UI state in a MutableStateFlow,
 * exposed read-only, and replacing it through copy inside update blocks. Filter edits, refreshes
 * and batch results all end in loadInitial, which bumps a generation counter, cancels paging and
 * summary jobs, and loads options, the first page and the overall summary. Older and newer paging,
 * per-day summaries and summary-only reloads then work off the loaded window, and their results
 * are dropped unless isCurrent still matches the generation and filter fingerprint. Batch
 * selection has its own batchRequest counter to discard stale reads, while detail loading and
 * single-item delete and restore run as separate jobs.
 */
package com.pridavio.monaura.feature.history

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.pridavio.monaura.core.domain.SystemTransactionFilter
import com.pridavio.monaura.core.domain.TransactionBatchAction
import com.pridavio.monaura.core.domain.TransactionBatchException
import com.pridavio.monaura.core.domain.TransactionContextActionPolicy
import com.pridavio.monaura.core.domain.TransactionHistoryFilter
import com.pridavio.monaura.core.domain.TransactionHistoryItem
import com.pridavio.monaura.core.domain.TransactionHistoryRepository
import com.pridavio.monaura.core.domain.TransactionPageDirection
import com.pridavio.monaura.core.domain.TransactionWindow
import com.pridavio.monaura.core.domain.TransactionWindowReducer
import com.pridavio.monaura.core.domain.fingerprint
import com.pridavio.monaura.core.domain.homeTransactionFilter
import com.pridavio.monaura.core.model.TransactionKind
import com.pridavio.monaura.core.model.TransactionStatus
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Screen state holder configured by its constructor: homeScope starts from homeTransactionFilter
 * and blocks batch mode, zoneId sets the day and range boundaries, and preserveContentOnRefresh
 * keeps the visible list during every reload and computes daily totals before publishing a page.
 */
class TransactionHistoryViewModel(
    internal val repository: TransactionHistoryRepository,
    private val initialTransactionId: String? = null,
    initialFilter: TransactionHistoryFilter = TransactionHistoryFilter(),
    private val zoneId: ZoneId = ZoneId.systemDefault(),
    private val preserveContentOnRefresh: Boolean = false,
    private val homeScope: Boolean = false
) : ViewModel() {
    /**
     * Single source of truth for the screen; internal, so code in the same module can read and
     * write it without the public read-only view.
     */
    internal val _uiState = MutableStateFlow(
        TransactionHistoryUiState(filter = if (homeScope) homeTransactionFilter() else initialFilter)
    )
    val uiState: StateFlow<TransactionHistoryUiState> = _uiState.asStateFlow()

    /**
     * Day handed to historyPresetRange for month presets; starts at 1 and only changes through
     * setAccountingMonthStartDay.
     */
    private var accountingMonthStartDay = 1

    /**
     * Incremented only by loadInitial; paging and summary jobs capture it and pass it to
     * isCurrent, so results from a superseded load are discarded.
     */
    private var generation = 0L
    /**
     * Fingerprint of the last filter whose initial load succeeded; null until then, and
     * loadInitial compares it with the new filter to decide whether to keep the window.
     */
    private var loadedFingerprint: String? = null
    /**
     * Snapshot of filter and preset taken when the filter sheet opens, so a cancelled sheet can
     * restore both.
     */
    private var filterSheetOriginal: Pair<TransactionHistoryFilter, HistoryDatePreset?>? = null
    /**
     * Starts true whenever an id was given, because init opens that id itself; while false, the
     * first successful load would open initialTransactionId.
     */
    private var initialDetailOpened = initialTransactionId != null
    /**
     * One handle per kind of work, so a new request or loadInitial can cancel the previous job of
     * that kind.
     */
    private var initialJob: Job? = null
    private var olderJob: Job? = null
    private var newerJob: Job? = null
    private var dailySummaryJob: Job? = null
    private var summaryJob: Job? = null
    private var detailJob: Job? = null
    private var mutationJob: Job? = null
    private var searchJob: Job? = null
    /**
     * Bumped by every batch read and by endBatch; a finishing job writes its result only if its
     * captured value still equals this.
     */
    private var batchRequest = 0L
    private var batchJob: Job? = null
    /**
     * Timer that clears the batch success feedback and undo handle after they expire.
     */
    private var undoExpiryJob: Job? = null

    init {
        // The detail load starts before the first list load, so both run at the same time.
        initialTransactionId?.let(::openDetail)
        refresh()
    }

    /**
     * Ignored in home scope or when already selecting; otherwise enters selection mode seeded with
     * the given id, if any, and clears any leftover error, plan and picker.
     */
    fun beginBatch(id: String? = null) {
        if (homeScope || _uiState.value.isSelecting) return
        val wasSearching = searchJob?.isActive == true
        searchJob?.cancel()
        // A pending search would otherwise never load its results.
        if (wasSearching) {
            loadInitial()
        }
        _uiState.update {
            it.copy(isSelecting = true, batchIds = setOfNotNull(id), batchError = null, batchPlan = null, batchPicker = null)
        }
    }

    /**
     * Refused while a commit or undo is saving, so that work can't lose its screen state; bumping
     * batchRequest makes any in-flight select-all or prepare result be ignored even if its job
     * still finishes.
     */
    fun endBatch() {
        if (_uiState.value.batchSaving) return
        batchRequest++
        batchJob?.cancel()
        _uiState.update {
            it.copy(
                isSelecting = false,
                batchIds = emptySet(),
                batchReading = false,
                batchError = null,
                batchPlan = null,
                batchPicker = null
            )
        }
    }

    /**
     * Blocked while a read or save runs, so a select-all result can't be mixed with manual edits;
     * add returns false for an id already present, e.g. {a} toggling a gives {} and toggling b
     * gives {a, b}.
     */
    fun toggleBatch(id: String) {
        val state = _uiState.value
        if (!state.isSelecting || state.batchSaving || state.batchReading) return
        _uiState.update { current ->
            val ids = current.batchIds.toMutableSet()
            if (!ids.add(id)) ids.remove(id)
            current.copy(batchIds = ids)
        }
    }

    /**
     * Unlike toggleBatch, it doesn't check isSelecting.
     */
    fun clearBatch() {
        if (_uiState.value.batchSaving || _uiState.value.batchReading) return
        _uiState.update { it.copy(batchIds = emptySet()) }
    }

    /**
     * Loads every id matching the filter as it was when called; the result is applied only if this
     * is still the latest request and selection mode is still on.
     */
    fun selectAllBatch() {
        val state = _uiState.value
        if (!state.isSelecting || state.batchSaving || state.batchReading) return
        val request = ++batchRequest
        _uiState.update { it.copy(batchReading = true) }
        batchJob = viewModelScope.launch {
            try {
                val ids = repository.batchSelectionIds(state.filter)
                if (request == batchRequest && _uiState.value.isSelecting) {
                    _uiState.update { it.copy(batchIds = ids, batchReading = false) }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                if (request == batchRequest) {
                    _uiState.update { current -> current.copy(batchReading = false, batchError = "load") }
                }
            }
        }
    }

    /**
     * Asks the repository for a plan covering the current selection; batchReading blocks other
     * batch edits until it returns, and stale results are dropped by comparing the batchRequest
     * values.
     */
    fun prepareBatch(action: TransactionBatchAction, targetId: String? = null) {
        val state = _uiState.value
        if (!state.isSelecting || state.batchSaving || state.batchReading) return
        val request = ++batchRequest
        _uiState.update { it.copy(batchReading = true, batchPlan = null, batchPicker = null) }
        batchJob = viewModelScope.launch {
            try {
                val plan = repository.prepareBatch(state.batchIds, action, targetId)
                if (request == batchRequest && _uiState.value.isSelecting) {
                    _uiState.update {
                        // Without a target, non-delete actions first ask the user to pick one.
                        if (action != TransactionBatchAction.DELETE && targetId == null) {
                            it.copy(batchReading = false, batchPicker = plan)
                        } else {
                            it.copy(batchReading = false, batchPlan = plan)
                        }
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (error: Throwable) {
                if (request == batchRequest) {
                    _uiState.update {
                        // Repository batch errors keep their own code; any other failure is
                        // reported as "load".
                        it.copy(batchReading = false, batchError = (error as? TransactionBatchException)?.code ?: "load")
                    }
                }
            }
        }
    }

    /**
     * Closing a picker or plan leaves selection mode and the selected ids unchanged.
     */
    fun dismissBatchPicker() { _uiState.update { it.copy(batchPicker = null) } }
    fun dismissBatchPlan() { _uiState.update { it.copy(batchPlan = null) } }
    fun dismissBatchError() { _uiState.update { it.copy(batchError = null) } }

    /**
     * Restarts the timer on each call, so only the latest feedback decides when everything is
     * cleared, including the affected count and deletion flag.
     */
    private fun expireBatchFeedback(durationMillis: Long = 10_000L) {
        undoExpiryJob?.cancel()
        undoExpiryJob = viewModelScope.launch {
            delay(durationMillis)
            _uiState.update {
                it.copy(
                    batchDeletion = null,
                    batchFeedback = null,
                    batchAffectedCount = 0,
                    batchWasDeletion = false
                )
            }
        }
    }

    /**
     * Needs a prepared plan; clearing batchPlan together with setting batchSaving stops the same
     * plan from being committed twice.
     */
    fun commitBatch() {
        val plan = _uiState.value.batchPlan ?: return
        if (_uiState.value.batchSaving) return
        _uiState.update { it.copy(batchSaving = true, batchPlan = null) }
        batchJob = viewModelScope.launch {
            try {
                // A non-null result is an undo handle for a deletion; a null result means nothing
                // can be undone, so batchWasDeletion becomes false.
                val undo = repository.applyBatch(plan)
                _uiState.update {
                    it.copy(
                        dataRevision = it.dataRevision + 1,
                        isSelecting = false,
                        batchIds = emptySet(),
                        batchSaving = false,
                        batchDeletion = undo,
                        batchFeedback = "success",
                        batchAffectedCount = plan.affectedCount,
                        batchWasDeletion = undo != null
                    )
                }
                // The feedback lasts until the undo handle expires, e.g. expiresAt 30000 ms from
                // now clears it after about 30000 ms; without a handle it lasts 10 seconds.
                expireBatchFeedback(undo?.expiresAt?.minus(System.currentTimeMillis()) ?: 10_000L)
                // Selection mode is already off at this point, so the reload isn't blocked the way
                // refresh would be.
                loadInitial()
            } catch (e: CancellationException) {
                throw e
            } catch (error: Throwable) {
                _uiState.update {
                    it.copy(batchSaving = false, batchError = (error as? TransactionBatchException)?.code ?: "save")
                }
            }
        }
    }

    /**
     * Restores a batch deletion through its undo handle; it works only while the expiry timer
     * hasn't cleared batchDeletion yet, and it bumps dataRevision before reloading.
     */
    fun undoBatch() {
        val undo = _uiState.value.batchDeletion ?: return
        if (_uiState.value.batchSaving) return
        _uiState.update { it.copy(batchSaving = true) }
        batchJob = viewModelScope.launch {
            try {
                repository.undoBatchDeletion(undo)
                _uiState.update {
                    it.copy(
                        dataRevision = it.dataRevision + 1,
                        batchSaving = false,
                        batchDeletion = null,
                        batchFeedback = "restored"
                    )
                }
                // Restarts the timer with the 10-second default, so the count and deletion flag
                // from the commit stay until then.
                expireBatchFeedback()
                loadInitial()
            } catch (e: CancellationException) {
                throw e
            } catch (error: Throwable) {
                _uiState.update {
                    it.copy(batchSaving = false, batchError = (error as? TransactionBatchException)?.code ?: "save")
                }
            }
        }
    }

    /**
     * A this-month preset recomputes its range from the current time, so a refresh after the month
     * rolls over loads the new month; that path skips the selecting and saving check below.
     */
    fun refresh() {
        if (_uiState.value.datePreset == HistoryDatePreset.THIS_MONTH) {
            onDateRangeSelected(HistoryDatePreset.THIS_MONTH)
            return
        }
        // While selecting or saving, a reload would replace the rows the selection refers to, so
        // it is skipped.
        if (_uiState.value.isSelecting || _uiState.value.batchSaving) return
        // The home filter is rebuilt on every home refresh instead of being reused.
        if (homeScope) _uiState.update { it.copy(filter = homeTransactionFilter()) }
        loadInitial()
    }

    /**
     * Reloads only in home scope and only when the freshly computed home filter differs from the
     * current one.
     */
    fun refreshHomeRangeIfNeeded() {
        if (!homeScope || _uiState.value.filter == homeTransactionFilter()) return
        refresh()
    }

    /**
     * The text goes into the filter at once, but the load waits 180 ms; each keystroke cancels the
     * previous wait, so only the last change within 180 ms triggers a load.
     */
    fun onSearchChanged(value: String) {
        updateFilter { it.copy(text = value) }
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            delay(180)
            loadInitial()
        }
    }

    /**
     * Kind, category and system filter are treated as exclusive: choosing a kind drops category
     * and system filter.
     */
    fun onKindSelected(kind: TransactionKind?) {
        updateFilter { it.copy(kind = kind, categoryId = null, systemFilter = null) }
        loadInitial()
    }

    /**
     * Choosing a system filter likewise drops kind and category.
     */
    fun onSystemFilterSelected(selection: SystemTransactionFilter) {
        updateFilter { it.copy(kind = null, categoryId = null, systemFilter = selection) }
        loadInitial()
    }

    /**
     * Selecting the account that is already chosen clears it, e.g. accountId "a" with "a" gives
     * null and with "b" gives "b"; inside takeIf, it is still the old filter.
     */
    fun onAccountSelected(id: String?) {
        updateFilter { it.copy(accountId = id.takeIf { selected -> selected != it.accountId }) }
        loadInitial()
    }

    /**
     * Same toggle rule as accounts, applied to the category.
     */
    fun onCategorySelected(id: String?) {
        updateFilter { it.copy(categoryId = id.takeIf { selected -> selected != it.categoryId }) }
        loadInitial()
    }

    /**
     * Always sets the category, with no toggle-off.
     */
    fun onScopedCategorySelected(id: String) {
        updateFilter { it.copy(categoryId = id) }
        loadInitial()
    }

    /**
     * add returns false when the tag is already present, and then it is removed.
     */
    fun onTagToggled(id: String) {
        updateFilter { filter ->
            val values = filter.tagIds.toMutableSet()
            if (!values.add(id)) values.remove(id)
            filter.copy(tagIds = values)
        }
        loadInitial()
    }

    fun clearTags() {
        updateFilter { it.copy(tagIds = emptySet()) }
        loadInitial()
    }

    /**
     * Only a this-month preset depends on the start day, so only that case reloads.
     */
    fun setAccountingMonthStartDay(day: Int) {
        if (accountingMonthStartDay == day) return
        accountingMonthStartDay = day
        if (_uiState.value.datePreset == HistoryDatePreset.THIS_MONTH) onDateRangeSelected(HistoryDatePreset.THIS_MONTH)
    }

    /**
     * A null preset clears both bounds; the pair returned by historyPresetRange is used as
     * inclusive start and exclusive end, and the preset is stored after the filter.
     */
    fun onDateRangeSelected(preset: HistoryDatePreset?) {
        val range = preset?.let {
            historyPresetRange(it, ZonedDateTime.now(zoneId), accountingMonthStartDay)
        }
        updateFilter {
            it.copy(startInclusive = range?.first, endExclusive = range?.second)
        }
        _uiState.update { it.copy(datePreset = preset) }
        loadInitial()
    }

    /**
     * Picker millis are read as UTC calendar dates and then placed at midnight in zoneId; the end
     * gets one extra day, so picking the same day twice covers exactly that local day.
     */
    fun onCustomDateRangeSelected(startEpochMillis: Long, endEpochMillis: Long) {
        val start = Instant.ofEpochMilli(startEpochMillis).atZone(ZoneOffset.UTC).toLocalDate()
        val end = Instant.ofEpochMilli(endEpochMillis).atZone(ZoneOffset.UTC).toLocalDate()
        updateFilter {
            it.copy(
                startInclusive = start.atStartOfDay(zoneId).toInstant(),
                endExclusive = end.plusDays(1).atStartOfDay(zoneId).toInstant()
            )
        }
        _uiState.update { it.copy(datePreset = null) }
        loadInitial()
    }

    /**
     * Only records a snapshot; filter changes made inside the sheet still load right away through
     * the other handlers.
     */
    fun openFilterSheet() {
        val state = _uiState.value
        filterSheetOriginal = state.filter to state.datePreset
    }

    /**
     * Applying the sheet just drops the snapshot; cancelling restores the snapshot and reloads,
     * and does nothing if no snapshot was taken.
     */
    fun finishFilterSheet(cancelled: Boolean) {
        val original = filterSheetOriginal
        filterSheetOriginal = null
        if (!cancelled || original == null) return
        _uiState.update { it.copy(filter = original.first, datePreset = original.second) }
        loadInitial()
    }

    /**
     * Resets to the default filter even in home scope, where refresh would later restore the home
     * filter.
     */
    fun clearFilters() {
        _uiState.update {
            it.copy(filter = TransactionHistoryFilter(), datePreset = null)
        }
        loadInitial()
    }

    /**
     * Retry uses the same path, because loadDirection clears the matching error flag before it
     * loads again.
     */
    fun loadOlder() = loadDirection(TransactionPageDirection.OLDER)
    fun loadNewer() = loadDirection(TransactionPageDirection.NEWER)
    fun retryOlder() = loadDirection(TransactionPageDirection.OLDER)
    fun retryNewer() = loadDirection(TransactionPageDirection.NEWER)

    /**
     * Refuses when that direction can't load, is already loading, has no anchor, or an initial
     * load is running; the request captures generation and fingerprint so that a load started
     * later discards this page.
     */
    private fun loadDirection(direction: TransactionPageDirection) {
        val state = _uiState.value
        val older = direction == TransactionPageDirection.OLDER
        val anchor = if (older) state.window.olderAnchor else state.window.newerAnchor
        if (older) {
            if (!state.canLoadOlder || state.isLoadingOlder) return
        } else if (!state.canLoadNewer || state.isLoadingNewer) {
            return
        }
        if (anchor == null || state.isLoading) return
        val requestGeneration = generation
        val requestFilter = state.filter.fingerprint()
        _uiState.update {
            if (older) it.copy(isLoadingOlder = true, olderError = false)
            else it.copy(isLoadingNewer = true, newerError = false)
        }
        val job = viewModelScope.launch {
            try {
                // Pages hold 50 items; the page is merged into the window current at arrival time,
                // not the one seen when the request started.
                val page = repository.loadPage(state.filter, direction, anchor, 50)
                if (!isCurrent(requestGeneration, requestFilter)) return@launch
                _uiState.update { current ->
                    val window = TransactionWindowReducer.reduce(current.window, direction, page)
                    if (direction == TransactionPageDirection.OLDER) {
                        current.copy(window = window, isLoadingOlder = false)
                    } else {
                        current.copy(window = window, isLoadingNewer = false)
                    }
                }
                // New days may have come into the window, so per-day totals are reloaded.
                reloadDailySummaries()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                if (!isCurrent(requestGeneration, requestFilter)) return@launch
                _uiState.update { current ->
                    if (older) current.copy(isLoadingOlder = false, olderError = true)
                    else current.copy(isLoadingNewer = false, newerError = true)
                }
            }
        }
        // Stored so loadInitial can cancel it when a new load supersedes this window.
        if (older) {
            olderJob?.cancel()
            olderJob = job
        } else {
            newerJob?.cancel()
            newerJob = job
        }
    }

    /**
     * Shows what is already known at once, the open detail if it has the same id or else the
     * matching list row, and then replaces it with the repository result; a null result is
     * reported as "unavailable".
     */
    fun openDetail(id: String) {
        detailJob?.cancel()
        _uiState.update {
            it.copy(
                selectedDetail = it.selectedDetail?.takeIf { detail -> detail.id == id }
                    ?: it.items.firstOrNull { item -> item.id == id },
                isDetailLoading = true,
                detailErrorMessage = null
            )
        }
        detailJob = viewModelScope.launch {
            try {
                val detail = repository.loadDetail(id)
                // Stops a job cancelled by closeDetail or a newer openDetail from overwriting the
                // newer state.
                ensureActive()
                _uiState.update { it.copy(selectedDetail = detail, isDetailLoading = false, detailErrorMessage = if (detail == null) "unavailable" else null) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                ensureActive()
                _uiState.update { it.copy(isDetailLoading = false, detailErrorMessage = "detailLoad") }
            }
        }
    }

    /**
     * Cancelling first stops a late result from reopening the closed detail.
     */
    fun closeDetail() { detailJob?.cancel(); _uiState.update { it.copy(selectedDetail = null, isDetailLoading = false, detailErrorMessage = null) } }
    fun dismissDetailError() { _uiState.update { it.copy(detailErrorMessage = null) } }

    fun deleteSelected() {
        _uiState.value.selectedDetail?.let(::delete)
    }

    fun updateSelectedStatus(status: TransactionStatus) {
        _uiState.value.selectedDetail?.let { updateStatus(it, status) }
    }

    /**
     * One mutation at a time, so repeat calls while one runs are ignored; on success the row and
     * its settlement row are removed locally, without a reload, and the item is kept for
     * undoDelete.
     */
    fun delete(item: TransactionHistoryItem) {
        if (mutationJob?.isActive == true) return
        _uiState.update { it.copy(isDetailMutating = true, detailErrorMessage = null) }
        mutationJob = viewModelScope.launch {
            val result = runCatching { repository.setDeleted(item.id, true) }
            if (result.isSuccess) {
                _uiState.update { current ->
                    // A settlement transaction disappears together with its owner.
                    val owner = item.settlementTransactionId
                    val items = current.items.filterNot { it.id == item.id || it.id == owner }
                    current.copy(
                        window = current.window.copy(items = items),
                        selectedDetail = current.selectedDetail?.takeIf { it.id != item.id },
                        isDetailMutating = false,
                        deletedItem = item,
                        dataRevision = current.dataRevision + 1
                    )
                }
                // Totals change after removal, so the summary and daily totals are reloaded
                // without reloading the list.
                reloadSummaryOnly()
            }
            if (result.isFailure) {
                _uiState.update { it.copy(isDetailMutating = false, detailErrorMessage = "delete") }
            }
        }
    }

    /**
     * Only items without a settlement id whose kind and status allow the change are handed to
     * TransactionSettlementPresenter; its callback bumps dataRevision and refreshes, and any other
     * request reports "illegalStatus".
     */
    fun updateStatus(item: TransactionHistoryItem, status: TransactionStatus) {
        if (item.settlementTransactionId == null &&
            TransactionContextActionPolicy.canTransitionStatus(item.kind, item.status, status)
        ) {
            TransactionSettlementPresenter.request(item.id, status) {
                _uiState.update { current ->
                    current.copy(dataRevision = current.dataRevision + 1)
                }
                refresh()
            }
            return
        }
        _uiState.update { it.copy(detailErrorMessage = "illegalStatus") }
    }

    /**
     * Restoring is followed by a full refresh, because the row has to come back in its position,
     * unlike the local removal done by delete.
     */
    fun undoDelete() {
        val target = _uiState.value.deletedItem ?: return
        if (mutationJob?.isActive == true) return
        mutationJob = viewModelScope.launch {
            val result = runCatching { repository.setDeleted(target.id, false) }
            if (result.isSuccess) {
                _uiState.update { it.copy(deletedItem = null, dataRevision = it.dataRevision + 1) }
                refresh()
            }
            if (result.isFailure) {
                _uiState.update { it.copy(detailErrorMessage = "restore") }
            }
        }
    }

    fun dismissUndo() { _uiState.update { it.copy(deletedItem = null) } }

    /**
     * Changes state only; every caller must start a load itself.
     */
    private fun updateFilter(transform: (TransactionHistoryFilter) -> TransactionHistoryFilter) {
        _uiState.update { it.copy(filter = transform(it.filter)) }
    }

    /**
     * Starts a new generation and cancels paging and summary jobs, so nothing from the previous
     * window can be written; detail and mutation jobs keep running.
     */
    private fun loadInitial() {
        val requestGeneration = ++generation
        initialJob?.cancel()
        olderJob?.cancel()
        newerJob?.cancel()
        dailySummaryJob?.cancel()
        summaryJob?.cancel()
        initialJob = null
        olderJob = null
        newerJob = null
        val filter = _uiState.value.filter
        val requestFilter = filter.fingerprint()
        val selectedDetailId = _uiState.value.selectedDetail?.id
        val previousFingerprint = loadedFingerprint
        // Keep the visible content while reloading the same filter (or always, when requested).
        val preserve = previousFingerprint != null && (preserveContentOnRefresh || previousFingerprint == requestFilter)
        // The window is cleared only when the filter changed and content isn't preserved, e.g. a
        // new kind without preserveContentOnRefresh empties the list, while refreshing the same
        // filter keeps it and sets isReplacing.
        _uiState.update {
            it.copy(
                window = if (preserve || previousFingerprint == null || previousFingerprint == requestFilter) it.window else TransactionWindow(),
                summaryLoading = true,
                hasSummary = it.hasSummary && preserve,
                summaryError = false,
                dailySummaries = if (preserve || loadedFingerprint == requestFilter) it.dailySummaries else emptyMap(),
                dailySummaryError = false,
                isReplacing = preserve,
                isLoading = true,
                isLoadingOlder = false,
                isLoadingNewer = false,
                initialError = false,
                olderError = false,
                newerError = false
            )
        }
        // Options load first because the summary needs their base currency; page and summary then
        // load concurrently, and coroutineScope cancels the other if either fails and passes the
        // error to the catch.
        initialJob = viewModelScope.launch {
            try {
                val (options, page, summary) = coroutineScope {
                    val loadedOptions = repository.loadOptions()
                    val pageJob = async { repository.loadPage(filter, TransactionPageDirection.INITIAL, null, 50) }
                    val summaryJob = async { repository.loadSummary(filter, loadedOptions.baseCurrencyCode) }
                    Triple(loadedOptions, pageJob.await(), summaryJob.await())
                }
                // Daily totals are computed one day after another before publishing, so the new
                // page appears with matching totals; each day is clipped to the filter bounds,
                // e.g. a filter starting at noon limits that day to noon through the next
                // midnight.
                val preservedSummaries = if (preserveContentOnRefresh) {
                    page.items.map { it.timestamp.atZone(zoneId).toLocalDate() }.distinct().associateWith { day ->
                        val dayStart = day.atStartOfDay(zoneId).toInstant()
                        val next = day.plusDays(1).atStartOfDay(zoneId).toInstant()
                        val start = maxOf(dayStart, filter.startInclusive ?: dayStart)
                        val end = minOf(next, filter.endExclusive ?: next)
                        repository.loadSummary(filter.copy(startInclusive = start, endExclusive = end), options.baseCurrencyCode)
                    }
                } else emptyMap()
                // Checked only after all loads finish; a stale result is dropped, and
                // loadedFingerprint is set only on success.
                if (!isCurrent(requestGeneration, requestFilter)) return@launch
                loadedFingerprint = requestFilter
                _uiState.update {
                    it.copy(
                        window = TransactionWindowReducer.reduce(TransactionWindow(), TransactionPageDirection.INITIAL, page),
                        summary = summary,
                        summaryLoading = false,
                        hasSummary = true,
                        summaryError = false,
                        dailySummaries = if (preserveContentOnRefresh) preservedSummaries else it.dailySummaries,
                        options = options,
                        isReplacing = false,
                        isLoading = false
                    )
                }
                // Without preserving, the list is shown first and daily totals follow.
                if (!preserveContentOnRefresh) reloadDailySummaries()
                // The open detail is reloaded after each successful load, so it reflects the
                // refreshed data.
                val detailId = if (!initialDetailOpened) {
                    initialDetailOpened = true
                    initialTransactionId
                } else selectedDetailId
                detailId?.let(::openDetail)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // On failure the current window is kept and initialError is set.
                if (!isCurrent(requestGeneration, requestFilter)) return@launch
                _uiState.update {
                    it.copy(
                        summaryLoading = false,
                        summaryError = true,
                        isReplacing = false,
                        isLoading = false,
                        initialError = true
                    )
                }
            }
        }
    }

    /**
     * Both must match: the generation catches newer loads, and the fingerprint catches filter
     * edits that haven't loaded yet, such as text typed during the search delay.
     */
    internal fun isCurrent(requestGeneration: Long, expectedFingerprint: String): Boolean =
        generation == requestGeneration && _uiState.value.filter.fingerprint() == expectedFingerprint

    /**
     * Leaves generation unchanged, so it can't invalidate a running page load; the currency falls
     * back to the current summary's code when options aren't loaded.
     */
    private fun reloadSummaryOnly() {
        summaryJob?.cancel()
        reloadDailySummaries()
        val state = _uiState.value
        val requestGeneration = generation
        val requestFingerprint = state.filter.fingerprint()
        _uiState.update { it.copy(summaryLoading = true, summaryError = false) }
        summaryJob = viewModelScope.launch {
            try {
                val currency = state.options?.baseCurrencyCode ?: state.summary.currencyCode
                val summary = repository.loadSummary(state.filter, currency)
                if (isCurrent(requestGeneration, requestFingerprint)) {
                    _uiState.update { it.copy(summary = summary, summaryLoading = false, hasSummary = true, summaryError = false) }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (isCurrent(requestGeneration, requestFingerprint)) {
                    _uiState.update { it.copy(summaryLoading = false, summaryError = true) }
                }
            }
        }
    }

    /**
     * Home scope groups by the system zone instead of zoneId; one summary is loaded per distinct
     * day in the window, concurrently, with each day clipped to the filter bounds.
     */
    private fun reloadDailySummaries() {
        val summaryZone = if (homeScope) ZoneId.systemDefault() else zoneId
        dailySummaryJob?.cancel()
        val state = _uiState.value
        val requestGeneration = generation
        val requestFingerprint = state.filter.fingerprint()
        val days = state.items.map { it.timestamp.atZone(summaryZone).toLocalDate() }.distinct()
        dailySummaryJob = viewModelScope.launch {
            try { coroutineScope {
                val results = days.map { day ->
                    async {
                        val dayStart = day.atStartOfDay(summaryZone).toInstant()
                        val dayEnd = day.plusDays(1).atStartOfDay(summaryZone).toInstant()
                        val start = maxOf(dayStart, state.filter.startInclusive ?: dayStart)
                        val end = minOf(dayEnd, state.filter.endExclusive ?: dayEnd)
                        val dayFilter = state.filter.copy(
                            startInclusive = start,
                            endExclusive = end
                        )
                        day to repository.loadSummary(
                            dayFilter,
                            state.options?.baseCurrencyCode ?: state.summary.currencyCode
                        )
                    }
                }
                val summaries = results.awaitAll().toMap()
                // Stale results are dropped as a whole, and the scope returns without writing
                // anything.
                if (!isCurrent(requestGeneration, requestFingerprint)) return@coroutineScope
                // The results are merged into the existing map, replacing days that were loaded
                // again and keeping the others.
                _uiState.update { it.copy(dailySummaries = it.dailySummaries + summaries) }
            } } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failure sets only the error flag; daily totals already shown stay.
                if (isCurrent(requestGeneration, requestFingerprint)) _uiState.update { it.copy(dailySummaryError = true) }
            }
        }
    }

    /**
     * The factory takes no zone, so view models built through it use the system default zone.
     */
    companion object {
        fun factory(
            repository: TransactionHistoryRepository,
            initialTransactionId: String? = null,
            initialFilter: TransactionHistoryFilter = TransactionHistoryFilter(),
            preserveContentOnRefresh: Boolean = false,
            homeScope: Boolean = false
        ): ViewModelProvider.Factory = viewModelFactory {
            initializer {
                TransactionHistoryViewModel(
                    repository,
                    initialTransactionId,
                    initialFilter,
                    preserveContentOnRefresh = preserveContentOnRefresh,
                    homeScope = homeScope
                )
            }
        }
    }
}
