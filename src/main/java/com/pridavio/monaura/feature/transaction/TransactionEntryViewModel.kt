/*
 * Holds the editable state of a ledger transaction being created, edited or copied, and turns it
 * into a NewLedgerTransaction on submit. Construction either restores a saved Bundle or loads a
 * stored transaction and its options, and merges options for the current kind through withOptions.
 * Options for every kind are cached in kindOptions, and a background job fills in the kinds still
 * missing. User events replace _uiState with modified copies, and applyPrefill merges outside
 * values into every field the user has not yet touched. Attachment files the draft owns are
 * tracked, claimed through DraftMediaProtection and deleted on discard until a successful write
 * hands them to the stored transaction.
 */
package com.pridavio.monaura.feature.transaction

import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.pridavio.monaura.core.designsystem.DraftMediaProtection
import com.pridavio.monaura.core.domain.ProRequired
import com.pridavio.monaura.core.domain.TransactionAccountOption
import com.pridavio.monaura.core.domain.TransactionEntryFailureReason
import com.pridavio.monaura.core.domain.TransactionEntryOptions
import com.pridavio.monaura.core.domain.TransactionEntryRepository
import com.pridavio.monaura.core.domain.TransactionEntryRepositoryException
import com.pridavio.monaura.core.domain.randomTagColor
import com.pridavio.monaura.core.model.CurrencyCode
import com.pridavio.monaura.core.model.Money
import com.pridavio.monaura.core.model.NewLedgerTransaction
import com.pridavio.monaura.core.model.TransactionKind
import java.math.BigDecimal
import java.time.Clock
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException

/**
 * Passing initialTransactionId with copySource true loads that transaction as a template for a new
 * one. Passing awaitingPrefill starts the state with isInputPending set, which blocks submit until
 * applyPrefill finishes or setInputPending(false) is called.
 */
class TransactionEntryViewModel(
    internal val repository: TransactionEntryRepository,
    private val attachmentImporter: TransactionAttachmentImporter? = null,
    internal val discardAttachment: (String) -> Unit = {},
    internal val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val initialTransactionId: String? = null,
    private val copySource: Boolean = false,
    private val preferredAccountId: String? = null,
    private val clock: Clock = Clock.systemDefaultZone(),
    private val zoneIdProvider: () -> ZoneId = { ZoneId.systemDefault() },
    private val idProvider: () -> String = { UUID.randomUUID().toString() },
    private val restoredDraft: Bundle? = null,
    initialExpenseOptions: TransactionEntryOptions? = null,
    private val createId: String? = null,
    awaitingPrefill: Boolean = false,
) : ViewModel() {
    // A non-null result makes init re-check storage and reload options around the restored fields
    // instead of building a fresh state.
    private val restoredState = restoreTransactionDraft(restoredDraft)
    // Prepared options only apply to a brand-new entry. Editing, copying or restoring a draft has
    // to load its own data, so they are ignored then. They are cached as the EXPENSE options in
    // init.
    private val preparedOptions = initialExpenseOptions?.takeIf {
        initialTransactionId == null && restoredState == null
    }
    // This is either the restored draft or a fresh state stamped with the clock's current instant,
    // merged with the prepared options when there are any. In both cases isInputPending is
    // overwritten with awaitingPrefill.
    internal val _uiState = MutableStateFlow(
        (
            restoredState ?: TransactionEntryUiState(
                timestamp = Instant.now(clock),
            ).let { initialState ->
                preparedOptions?.let { options -> initialState.withOptions(options) }
                    ?: initialState
            }
            ).copy(
            isInputPending = awaitingPrefill,
        ),
    )
    // Names of the fields the user changed by hand: kind, category, amount, account, currency,
    // note and date. applyPrefill leaves these fields as they are. The set survives process death
    // through snapshotDraft.
    private val editedPrefillFields = (
        restoredDraft?.getStringArrayList("editedPrefillFields") ?: emptyList<String>()
    ).toMutableSet()
    // A prefill carrying this same token again is ignored, so delivering it twice cannot overwrite
    // later edits.
    private var appliedPrefillToken = restoredDraft?.getString("appliedPrefillToken")
    // The latest options or transaction load. Each new load cancels the previous one, so a late
    // result for an old kind cannot land. applyPrefill waits on this job.
    private var loadJob: Job? = null
    private var prefetchJob: Job? = null

    val uiState: StateFlow<TransactionEntryUiState> = _uiState.asStateFlow()

    // The id is only reported when editing in place. For example, initialTransactionId "t1" with
    // copySource true gives null here, so submit creates a new record under a new id.
    private val editingTransactionId: String?
        get() = initialTransactionId.takeIf { !copySource }

    // Cached options per kind. changeKind applies a cached entry at once and then refreshes it
    // quietly.
    internal val kindOptions =
        mutableMapOf<TransactionEntryKind, TransactionEntryOptions>()
    // Keeps the stored creation time so that an edit does not reset it. submit ignores it for
    // copies.
    private var originalCreatedAt: Instant? =
        restoredDraft?.getString("originalCreatedAt")?.let(Instant::parse)
    // Left null for copies, so a copy is saved with the current zone.
    private var originalTimeZoneIdentifier: String? =
        restoredDraft?.getString("originalZone")
    // Attachment paths this draft treats as its own and deletes when the draft is discarded. They
    // are read back from the "owned" key of a restored Bundle.
    internal val ownedAttachmentPaths =
        (restoredDraft?.getStringArrayList("owned") ?: emptyList<String>()).toMutableSet()
    // Reserved id for a new transaction, persisted in the draft. A retried or restored create
    // therefore reuses the same id, and init can find a create that has already reached storage.
    private var pendingCreateId =
        restoredDraft?.getString("pendingCreateId") ?: createId
    // Non-null only while the attachment sheet is open. It holds the list as it was when the sheet
    // opened, so a cancel can revert to it.
    private var attachmentSheetOriginal: List<String>? =
        restoredDraft?.getStringArrayList("attachmentSheetOriginal")?.toList()
    // Restored owned paths not yet checked against storage. The discard paths skip them until init
    // confirms the lookup, so a file that a stored transaction may reference is never deleted
    // before that check.
    private val unverifiedRestoredAttachments = ownedAttachmentPaths.toMutableSet()
    // Stays true while a write is in flight, so that onCleared does not delete files the write
    // refers to.
    private var preserveAttachmentsForWrite = false

    init {
        // Claims the owned paths before any asynchronous work starts.
        DraftMediaProtection.claim(this, ownedAttachmentPaths)
        if (restoredState == null) {
            // For a fresh entry, either load everything, or take the prepared options (already
            // merged into the state) as EXPENSE options and prefetch only the remaining kinds.
            if (preparedOptions == null) loadInitial() else {
                kindOptions[TransactionEntryKind.EXPENSE] = preparedOptions
                prefetchOtherKinds()
            }
        } else viewModelScope.launch {
            // The id the restored draft would be saved under: the edited id, or the reserved
            // create id.
            val draftId = editingTransactionId ?: pendingCreateId
            // A failing lookup is captured, so the options load below still runs. A null draftId
            // counts as a success with a null result.
            val loaded = runCatching { draftId?.let { repository.loadDraft(it) } }
            val pending = loaded.getOrNull()
            // Only after a successful lookup: paths the stored transaction references are no
            // longer owned, and the rest count as verified. For example, owned {a, b} with stored
            // paths [a] leaves {b}. After a failure, the restored paths stay unverified and are
            // never deleted by this instance.
            if (loaded.isSuccess) {
                pending?.let { ownedAttachmentPaths -= it.attachmentPaths.toSet() }
                unverifiedRestoredAttachments.clear()
                DraftMediaProtection.claim(this@TransactionEntryViewModel, ownedAttachmentPaths)
            }
            // 待创建的交易已写入存储，说明草稿此前已保存
            if (editingTransactionId == null && pendingCreateId != null && pending != null) {
                // The create already succeeded before the process died. Ownership is dropped and
                // isSaved is set, just as a successful submit does.
                ownedAttachmentPaths.clear()
                DraftMediaProtection.release(this@TransactionEntryViewModel)
                _uiState.update {
                    it.copy(isLoading = false, isSaved = true)
                }
            } else {
                // Reloads options for the restored kind and merges them into the restored fields
                // through withOptions.
                loadOptions(_uiState.value.kind, quiet = false)
            }
        }
    }

    // The keys written here must match the ones the property initializers read back. The UI-state
    // part and the owned paths are written by draftBundle.
    fun snapshotDraft(): Bundle =
        _uiState.value.draftBundle(ownedAttachmentPaths).apply {
            putString("originalCreatedAt", originalCreatedAt?.toString())
            putString("originalZone", originalTimeZoneIdentifier)
            putString("pendingCreateId", pendingCreateId)
            putStringArrayList("editedPrefillFields", ArrayList(editedPrefillFields))
            putString("appliedPrefillToken", appliedPrefillToken)
            // Only written while the sheet is open. A missing key restores as null.
            attachmentSheetOriginal?.let { putStringArrayList("attachmentSheetOriginal", ArrayList(it)) }
        }

    // Public retry. If loading a stored transaction failed, the whole load is repeated. Otherwise
    // only the current kind's options are fetched again.
    fun loadOptions() {
        if (initialTransactionId != null &&
            _uiState.value.error == TransactionEntryError.LOAD_FAILED
        ) {
            loadInitial()
            return
        }
        loadOptions(_uiState.value.kind, quiet = false)
    }

    // Drops every cached kind and any running prefetch, then reloads the current kind with the
    // loading flag shown. A successful load restarts the prefetch of the other kinds.
    fun refreshTaxonomy() {
        prefetchJob?.cancel()
        kindOptions.clear()
        loadOptions(_uiState.value.kind, quiet = false)
    }

    // Without an id this is just an options load. With an id, the stored transaction and the
    // options for its kind are fetched in one coroutine, and the whole state is replaced.
    private fun loadInitial() {
        val id = initialTransactionId ?: run {
            loadOptions(_uiState.value.kind, quiet = false)
            return
        }
        loadJob?.cancel()
        _uiState.update {
            it.copy(
                isLoading = true,
                error = null,
            )
        }
        loadJob = viewModelScope.launch {
            runCatching {
                // A missing transaction becomes a failure here and ends as LOAD_FAILED.
                val transaction = requireNotNull(repository.loadDraft(id))
                val kind = transaction.kind.toEntryKind()
                transaction to repository.loadOptions(kind.modelKind)
            }.onSuccess { (transaction, options) ->
                val kind = transaction.kind.toEntryKind()
                val destination = options.accounts.firstOrNull { it.id == transaction.destinationAccountId }
                // A transfer opens in separate-amount mode only when the two sides differ. For
                // example, 100 USD to 92 EUR does, while 50 CNY to 50 CNY keeps a single amount.
                val fullEdit = kind == TransactionEntryKind.TRANSFER &&
                    transaction.destinationAmount != null &&
                    (transaction.destinationCurrency != transaction.currency ||
                        transaction.destinationAmount != transaction.amount)
                kindOptions[kind] = options
                prefetchOtherKinds()
                originalCreatedAt = transaction.createdAt
                originalTimeZoneIdentifier = transaction.aggregationTimeZoneIdentifier.takeIf { !copySource }
                // The state is replaced, not merged, so fields not listed return to their
                // defaults. A copy drops a category or tags that are no longer in the options. An
                // edit keeps them so they are saved back unchanged. The destination currency falls
                // back to the destination account's currency and then to the source currency.
                _uiState.value = TransactionEntryUiState(
                    kind = kind,
                    accounts = options.accounts,
                    categories = options.categories,
                    tags = options.tags,
                    showTagField = options.showTagField,
                    selectedAccountId = transaction.sourceAccountId,
                    selectedDestinationAccountId = transaction.destinationAccountId,
                    sourceCurrency = transaction.currency,
                    destinationCurrency = transaction.destinationCurrency ?: destination?.currency ?: transaction.currency,
                    selectedCategoryId = transaction.categoryId?.takeIf { id -> !copySource || options.categories.any { it.id == id } },
                    amountInput = transaction.amount.canonical,
                    sourceAmountInput = transaction.amount.canonical,
                    targetAmountInput = transaction.destinationAmount?.canonical.orEmpty(),
                    amountFocus = if (fullEdit) TransactionAmountFocus.SOURCE else TransactionAmountFocus.SINGLE,
                    enableSeparateAmounts = fullEdit,
                    note = transaction.note,
                    selectedTagIds = if (copySource) transaction.tagIds.filter { id -> options.tags.any { it.id == id } }.toSet() else transaction.tagIds,
                    attachmentPaths = transaction.attachmentPaths,
                    timestamp = transaction.timestamp,
                    isExcludedFromBudget = transaction.isExcludedFromBudget,
                    isExcludedFromStatistics = transaction.isExcludedFromStatistics,
                    isLoading = false,
                )
            }.onFailure {
                // The earlier fields are kept. loadOptions() then sees LOAD_FAILED together with
                // an id and retries through loadInitial.
                _uiState.update { it.copy(isLoading = false, error = TransactionEntryError.LOAD_FAILED) }
            }
        }
    }

    // submit does nothing while this flag is set.
    fun setInputPending(pending: Boolean) = _uiState.update { it.copy(isInputPending = pending) }

    // Merges outside values into the draft once per token, skipping every field the user has
    // edited.
    fun applyPrefill(input: TransactionEntryPrefill) {
        if (appliedPrefillToken == input.token) {
            setInputPending(false)
            return
        }
        setInputPending(true)
        // The kind is switched synchronously first, so that its options load becomes the loadJob
        // the coroutine below waits for.
        if ("kind" !in editedPrefillFields) changeKind(input.kind)
        viewModelScope.launch {
            // Joins the current load. If a newer job replaced it during the wait, the loop waits
            // again. It stops when no job exists or the joined job is still the latest one.
            while (true) {
                val loading = loadJob ?: break
                loading.join()
                if (loading == loadJob) break
            }
            _uiState.update { state ->
                if (state.isSaving || state.isSaved) return@update state
                // An account is only taken when it is listed and not archived. A category is only
                // taken when the current kind equals the prefill kind and the category is
                // selectable.
                val account = input.accountId?.takeIf { id ->
                    state.accounts.any { it.id == id && !it.isArchived }
                }
                val category = input.categoryId?.takeIf { id ->
                    state.kind == input.kind && state.categories.any { it.id == id && it.isSelectable }
                }
                // If the user chose a currency or an account, the prefill currency is ignored.
                // Otherwise the order is: prefill currency, then the prefill account's currency,
                // then the current one. For example, no prefill currency and an account "a1" in
                // EUR gives EUR.
                val accountCurrency = "currency" in editedPrefillFields
                val amount = if ("amount" in editedPrefillFields) {
                    state.amountInput
                } else {
                    input.amount
                }
                state.copy(
                    selectedAccountId = if ("account" in editedPrefillFields || account == null) {
                        state.selectedAccountId
                    } else {
                        account
                    },
                    sourceCurrency = if (accountCurrency) {
                        state.sourceCurrency
                    } else {
                        input.currency
                            ?: state.accounts.firstOrNull { it.id == account }?.currency
                                ?: state.sourceCurrency
                    },
                    selectedCategoryId = if ("category" in editedPrefillFields || category == null) state.selectedCategoryId else category,
                    amountInput = amount,
                    note = if ("note" in editedPrefillFields) state.note else input.note,
                    timestamp = if ("date" in editedPrefillFields) state.timestamp else input.timestamp,
                    isInputPending = false,
                )
            }
            appliedPrefillToken = input.token
        }
    }

    // The category is marked as edited too, because changeKind clears it and a later prefill must
    // not pick one again.
    fun onKindChanged(kind: TransactionEntryKind) {
        editedPrefillFields += "kind"
        editedPrefillFields += "category"
        changeKind(kind)
    }

    // Ignored when the kind is unchanged or a save is running. Switching to a transfer clears the
    // source account, and every switch clears destination, category and separate amounts. Cached
    // options are applied at once, and the follow-up load is then quiet: no loading flag and no
    // error.
    private fun changeKind(kind: TransactionEntryKind) {
        if (kind == _uiState.value.kind || _uiState.value.isSaving) return
        val cachedOptions = kindOptions[kind]
        _uiState.update { current ->
            val switched = current.copy(
                kind = kind,
                categories = emptyList(),
                selectedAccountId = if (kind == TransactionEntryKind.TRANSFER) {
                    null
                } else {
                    current.selectedAccountId
                },
                selectedDestinationAccountId = null,
                selectedCategoryId = null,
                enableSeparateAmounts = false,
                amountFocus = TransactionAmountFocus.SINGLE,
                isSaved = false,
                error = null,
            )
            cachedOptions?.let { switched.withOptions(it) } ?: switched
        }
        loadOptions(kind, quiet = cachedOptions != null)
    }

    // Cancels any running load, fetches options for the kind and caches them. The state is only
    // merged if that kind is still current, so a late result for a kind the user has left cannot
    // overwrite the screen.
    private fun loadOptions(kind: TransactionEntryKind, quiet: Boolean) {
        loadJob?.cancel()
        if (!quiet) _uiState.update {
            it.copy(
                isLoading = true,
                error = null,
            )
        }
        loadJob = viewModelScope.launch {
            runCatching { repository.loadOptions(kind.modelKind) }
                .onSuccess { options ->
                    kindOptions[kind] = options
                    _uiState.update { current ->
                        if (current.kind == kind) current.withOptions(options) else current
                    }
                    prefetchOtherKinds()
                }
                .onFailure { failure ->
                    if (failure is CancellationException) {
                        throw failure
                    }
                    if (!quiet) _uiState.update {
                        if (it.kind == kind) {
                            it.copy(isLoading = false, error = TransactionEntryError.LOAD_FAILED)
                        } else {
                            it
                        }
                    }
                }
        }
    }

    // Only one prefetch runs at a time. It covers just the kinds that are still missing from the
    // cache.
    private fun prefetchOtherKinds() {
        if (prefetchJob?.isActive == true) return
        val pending = TransactionEntryKind.entries
            .filterNot { it in kindOptions }
        if (pending.isEmpty()) return
        prefetchJob = viewModelScope.launch {
            prefetchOtherKinds(pending)
        }
    }

    private fun TransactionEntryUiState.withOptions(options: TransactionEntryOptions): TransactionEntryUiState {
        // Account choice, in order: the current selection if it is still listed; then
        // preferredAccountId for non-transfers; then, for non-transfers, the listed default
        // account or the first account. Transfers otherwise start with no account. For example, a
        // missing "x" with a listed preferred "p" on an expense gives "p".
        val account = (
            selectedAccountId?.takeIf { id -> options.accounts.any { it.id == id } }
                ?: preferredAccountId?.takeIf { kind != TransactionEntryKind.TRANSFER && options.accounts.any { account -> account.id == it } }
                ?: if (kind == TransactionEntryKind.TRANSFER) null else {
                    options.defaultAccountId?.takeIf { id -> options.accounts.any { it.id == id } }
                        ?: options.accounts.firstOrNull()?.id
                }
            )
        val sourceAccount = options.accounts.firstOrNull { it.id == account }
        val destinations = compatibleDestinations(options.accounts, sourceAccount)
        return copy(
            accounts = options.accounts,
            categories = options.categories,
            tags = options.tags,
            showTagField = options.showTagField,
            selectedAccountId = account,
            selectedDestinationAccountId = selectedDestinationAccountId?.takeIf { kind == TransactionEntryKind.TRANSFER && destinations.any { candidate -> candidate.id == it } },
            // 新草稿首次拿到账户，或来源账户变化时，才改用账户币种
            sourceCurrency = if (accounts.isEmpty() && restoredDraft == null || selectedAccountId != account) {
                // && binds before ||. A restored draft keeps its saved currency unless the account
                // changed, while a fresh draft adopts the account's currency on its first load.
                sourceAccount?.currency ?: sourceCurrency
            } else {
                sourceCurrency
            },
            selectedCategoryId = if (kind == TransactionEntryKind.TRANSFER) {
                null
            } else {
                selectedCategoryId?.takeIf { editingTransactionId != null || options.categories.any { category -> category.id == it } }
                    ?: options.categories.firstOrNull { !copySource && it.parentId == null }?.id
            },
            selectedTagIds = when {
                // Edits keep tag ids that left the taxonomy. New drafts and copies keep only
                // listed tags.
                editingTransactionId != null -> selectedTagIds
                else -> selectedTagIds.filter { tagId -> options.tags.any { it.id == tagId } }.toSet()
            },
            isLoading = false,
            error = null,
        )
    }

    // Trims the text and turns a full-width comma into a comma. Text longer than 49 characters, or
    // text not matching AMOUNT_INPUT, is dropped without changing the state, but the amount still
    // counts as edited.
    fun onAmountChanged(value: String) {
        editedPrefillFields += "amount"
        val next = value.trim().replace('，', ',')
        if (next.length <= 49 && AMOUNT_INPUT.matches(next)) {
            _uiState.update { it.withActiveAmount(next).copy(error = null) }
        }
    }

    // The segment is the text after the last operator. For example, "12+3.4" plus "5" becomes
    // "12+3.45", and a further digit is refused. "." on an empty segment adds "0.", and a lone "0"
    // is replaced, so "5+0" plus "7" becomes "5+7". A segment is capped at 12 characters.
    fun onKeypadDigit(value: String) {
        require(value in DIGITS || value == ".")
        val current = _uiState.value.activeAmountInput
        val segment = current.substringAfterLast('+').substringAfterLast('-')
        val next = when {
            value == "." && "." in segment -> return
            value == "." && segment.isEmpty() -> current + "0."
            value == "." -> current + value
            segment == "0" -> current.dropLast(1) + value
            segment.length >= 12 || "." in segment && segment.substringAfter('.').length >= 2 -> return
            else -> current + value
        }
        onAmountChanged(next)
    }

    // Empty input takes no operator. A trailing "." is completed with "0", and a trailing operator
    // is swapped. For example, "12." plus + gives "12.0+", and "12+" plus - gives "12-".
    fun onKeypadOperator(operator: Char) {
        require(operator == '+' || operator == '-')
        var current = _uiState.value.activeAmountInput
        if (current.isEmpty()) return
        if (current.endsWith('.')) current += "0"
        onAmountChanged(
            if (current.last() == '+' || current.last() == '-') {
                current.dropLast(1) + operator
            } else {
                current + operator
            },
        )
    }

    fun onKeypadBackspace() {
        editedPrefillFields += "amount"
        _uiState.update { it.withActiveAmount(it.activeAmountInput.dropLast(1)).copy(error = null) }
    }

    fun onKeypadClear() {
        editedPrefillFields += "amount"
        _uiState.update { it.withActiveAmount("").copy(error = null) }
    }

    // Input that cannot be evaluated is left as it is. A result of 3.50 is written back as "3.5".
    fun onKeypadEquals() {
        editedPrefillFields += "amount"
        val value = TransactionAmountExpression.evaluateOrNull(_uiState.value.activeAmountInput) ?: return
        _uiState.update { it.withActiveAmount(value.canonicalAmount()).copy(error = null) }
    }

    // Unknown ids are ignored, although both fields are still marked as edited. The source
    // currency follows the account, and the destination is cleared when it is no longer compatible
    // or the kind is not a transfer.
    fun onAccountSelected(id: String) {
        editedPrefillFields += "account"
        editedPrefillFields += "currency"
        _uiState.update { current ->
            val source = current.accounts.find { it.id == id } ?: return@update current
            val destinations = compatibleDestinations(current.accounts, source)
            current.copy(
                selectedAccountId = id,
                sourceCurrency = source.currency,
                selectedDestinationAccountId = current.selectedDestinationAccountId
                    ?.takeIf { current.kind == TransactionEntryKind.TRANSFER && destinations.any { candidate -> candidate.id == it } },
                error = null,
            )
        }
    }

    fun onDestinationAccountSelected(id: String) {
        // Only ids in the state's destinationAccounts are accepted, and the destination currency
        // follows that account.
        val destination = _uiState.value.destinationAccounts.find { it.id == id } ?: return
        _uiState.update {
            it.copy(selectedDestinationAccountId = id, destinationCurrency = destination.currency, error = null)
        }
    }

    fun onSourceCurrencySelected(currency: CurrencyCode) {
        editedPrefillFields += "currency"
        _uiState.update { it.copy(sourceCurrency = currency, error = null) }
    }

    fun onDestinationCurrencySelected(currency: CurrencyCode) {
        _uiState.update { it.copy(destinationCurrency = currency, error = null) }
    }

    fun onCategorySelected(id: String) {
        editedPrefillFields += "category"
        // The category is marked as edited before the id is checked, so even a rejected pick
        // blocks prefill from setting a category.
        if (_uiState.value.categories.none { it.id == id }) return
        _uiState.update {
            it.copy(
                selectedCategoryId = id,
                error = null,
            )
        }
    }

    fun dismissError() = _uiState.update { it.copy(error = null) }

    fun onNoteChanged(value: String) {
        editedPrefillFields += "note"
        _uiState.update { it.copy(note = value, error = null) }
    }

    // Only transfers have separate amounts. Enabling copies the single amount into both sides and
    // focuses the source. Disabling restores the single amount from the source, or from the target
    // if the source is blank. For example, source "" and target "80" give "80".
    fun onSeparateAmountsChanged(enabled: Boolean) = _uiState.update { current ->
        if (current.kind != TransactionEntryKind.TRANSFER) return@update current
        if (enabled) {
            current.copy(
                enableSeparateAmounts = true,
                sourceAmountInput = current.amountInput,
                targetAmountInput = current.amountInput,
                amountFocus = TransactionAmountFocus.SOURCE,
                error = null,
            )
        } else {
            current.copy(
                amountInput = current.sourceAmountInput.ifBlank { current.targetAmountInput },
                enableSeparateAmounts = false,
                amountFocus = TransactionAmountFocus.SINGLE,
                error = null,
            )
        }
    }

    // Focus only moves in separate mode, and SINGLE is refused there.
    fun onAmountFocusChanged(focus: TransactionAmountFocus) =
        _uiState.update { current ->
            if (!current.enableSeparateAmounts || focus == TransactionAmountFocus.SINGLE) {
                current
            } else {
                current.copy(amountFocus = focus)
            }
        }

    fun onDateSelected(timestamp: Instant) {
        editedPrefillFields += "date"
        _uiState.update { it.copy(timestamp = timestamp, error = null) }
    }

    // Only listed tags are taken from the picker. Edits also keep stored tags that are no longer
    // listed. For example, selected {a, z}, taxonomy {a, b} and picked {b} give {b, z} when
    // editing and {b} otherwise.
    fun onTagsSelected(ids: Set<String>) = _uiState.update { current ->
        val taxonomyIds = current.tags.map { it.id }.toSet()
        val preserved = if (editingTransactionId == null) emptySet() else current.selectedTagIds - taxonomyIds
        current.copy(selectedTagIds = ids.intersect(taxonomyIds) + preserved, error = null)
    }

    fun onTagToggled(id: String) {
        val next = _uiState.value.selectedTagIds.toMutableSet().also { ids ->
            if (!ids.add(id)) ids.remove(id)
        }
        onTagsSelected(next)
    }

    // Refuses the call while another tag is being created, for a blank name, or for a name that
    // matches an existing tag ignoring case ("  food " against "Food"). The busy flag is cleared
    // in finally, even on failure or cancellation.
    fun createTag(
        name: String,
        color: String = randomTagColor(),
        onCreated: (String) -> Unit = {},
    ) {
        if (_uiState.value.isCreatingTag) return
        val trimmed = name.trim()
        if (trimmed.isEmpty()) {
            _uiState.update { it.copy(error = TransactionEntryError.TAG_INVALID_NAME) }
            return
        }
        if (_uiState.value.tags.any { it.name.equals(trimmed, ignoreCase = true) }) {
            _uiState.update { it.copy(error = TransactionEntryError.TAG_DUPLICATE) }
            return
        }
        _uiState.update { it.copy(isCreatingTag = true, error = null) }
        viewModelScope.launch {
            try {
                createTagAndSelect(color, trimmed, onCreated)
            } finally {
                _uiState.update { state -> state.copy(isCreatingTag = false) }
            }
        }
    }

    fun onAttachmentsSelected(paths: List<String>) {
        // Duplicates are removed first. A list longer than MAX_ATTACHMENTS sets an error and keeps
        // the old list. The owned set is not touched here.
        val unique = paths.distinct()
        _uiState.update {
            if (unique.size > MAX_ATTACHMENTS) {
                it.copy(error = TransactionEntryError.ATTACHMENT_LIMIT)
            } else {
                it.copy(attachmentPaths = unique, error = null)
            }
        }
    }

    // Every early exit still calls onFinished. Only as many uris as there are free slots are
    // imported; for example, 7 attached files and 4 uris give 2. The busy flag is cleared in
    // finally.
    fun importAttachments(uris: List<Uri>, onFinished: () -> Unit = {}) {
        if (uris.isEmpty() || _uiState.value.isImportingAttachments) {
            onFinished()
            return
        }
        val importer = attachmentImporter ?: run {
            _uiState.update { it.copy(error = TransactionEntryError.ATTACHMENT_IMPORT_FAILED) }
            onFinished()
            return
        }
        val remaining = MAX_ATTACHMENTS - _uiState.value.attachmentPaths.size
        if (remaining <= 0) {
            _uiState.update { it.copy(error = TransactionEntryError.ATTACHMENT_LIMIT) }
            onFinished()
            return
        }
        val selected = uris.take(remaining)
        _uiState.update {
            it.copy(
                isImportingAttachments = true,
                error = null,
            )
        }
        viewModelScope.launch {
            try {
                importAttachments(uris, onFinished, importer, selected, remaining)
            } finally {
                _uiState.update {
                    it.copy(
                        isImportingAttachments = false,
                    )
                }
            }
        }
    }

    fun reportAttachmentImportFailure() =
        _uiState.update { it.copy(error = TransactionEntryError.ATTACHMENT_IMPORT_FAILED) }

    fun openAttachmentSheet() {
        // Marks the sheet as open. snapshotDraft persists this list.
        attachmentSheetOriginal = _uiState.value.attachmentPaths
    }

    // Does nothing if the sheet is not open or an import is running. A path in either list but not
    // accepted is deleted if it is owned. For example, original [a, b] and current [b, c] delete c
    // on cancel and a on confirm.
    fun finishAttachmentSheet(cancelled: Boolean) {
        val original = attachmentSheetOriginal ?: return
        if (_uiState.value.isImportingAttachments) return
        val current = _uiState.value.attachmentPaths
        val accepted = if (cancelled) original else current
        attachmentSheetOriginal = null
        ((original + current).toSet() - accepted.toSet()).forEach(::discardOwnedAttachment)
        _uiState.update { it.copy(attachmentPaths = accepted, error = null) }
        DraftMediaProtection.claim(this, ownedAttachmentPaths)
    }

    private fun discardOwnedAttachment(path: String) {
        // Unverified paths are neither deleted nor removed from the owned set. Verified owned
        // paths are removed from the set first, and any deletion error is swallowed.
        if (path in unverifiedRestoredAttachments || !ownedAttachmentPaths.remove(path)) return
        runCatching { discardAttachment(path) }
    }

    fun removeAttachment(path: String) {
        _uiState.update { it.copy(attachmentPaths = it.attachmentPaths - path, error = null) }
        // A path that was in the list when the sheet opened is kept on disk until
        // finishAttachmentSheet, so that a cancel can bring it back.
        if (attachmentSheetOriginal?.contains(path) != true) {
            discardOwnedAttachment(path)
        }
        DraftMediaProtection.claim(this, ownedAttachmentPaths)
    }

    // Deletes verified owned files, forgets all owned paths (unverified ones without deleting
    // them) and releases the claim.
    fun discardDraftAttachments() {
        attachmentSheetOriginal = null
        ownedAttachmentPaths.filterNot(unverifiedRestoredAttachments::contains).forEach { path ->
            runCatching { discardAttachment(path) }
        }
        ownedAttachmentPaths.clear()
        DraftMediaProtection.release(this)
        preserveAttachmentsForWrite = false
    }

    fun onExcludeFromBudgetChanged(excluded: Boolean) =
        _uiState.update { it.copy(isExcludedFromBudget = excluded, error = null) }

    fun onExcludeFromStatisticsChanged(excluded: Boolean) =
        _uiState.update { it.copy(isExcludedFromStatistics = excluded, error = null) }

    // Returns silently while busy, loading or waiting for a prefill. Each validation step sets a
    // single error and stops.
    fun submit() {
        val state = _uiState.value
        if (state.isSaving || state.isImportingAttachments || state.isLoading || state.isInputPending) return
        if (state.hasUnresolvedExpression) {
            _uiState.update { it.copy(error = TransactionEntryError.UNRESOLVED_EXPRESSION) }
            return
        }
        val account = state.selectedAccount ?: run {
            _uiState.update { it.copy(error = TransactionEntryError.MISSING_ACCOUNT) }
            return
        }
        val destination = if (state.kind == TransactionEntryKind.TRANSFER) {
            state.selectedDestinationAccount ?: run {
                _uiState.update { it.copy(error = TransactionEntryError.MISSING_DESTINATION) }
                return
            }
        } else {
            null
        }
        val categoryId = if (state.kind == TransactionEntryKind.TRANSFER) {
            null
        } else {
            state.selectedCategoryId ?: run {
                _uiState.update { it.copy(error = TransactionEntryError.MISSING_CATEGORY) }
                return
            }
        }
        val sourceAmountInput = if (state.kind == TransactionEntryKind.TRANSFER && state.enableSeparateAmounts) {
            state.sourceAmountInput
        } else {
            state.amountInput
        }
        // Any exception in evaluating, parsing or applying positive() becomes INVALID_AMOUNT.
        val sourceAmount = runCatching {
            Money.parse(
                requireNotNull(TransactionAmountExpression.evaluateOrNull(sourceAmountInput))
                    .canonicalAmount(),
            )
                .positive(state.sourceCurrency)
        }.getOrElse {
            _uiState.update { it.copy(error = TransactionEntryError.INVALID_AMOUNT) }
            return
        }
        // In separate mode the chosen destination currency is used. Otherwise the source currency
        // is used. Non-transfers get null.
        val destinationCurrency = destination?.let {
            if (state.enableSeparateAmounts) state.destinationCurrency else state.sourceCurrency
        }
        val destinationAmount = destination?.let {
            if (!state.enableSeparateAmounts) sourceAmount else runCatching {
                Money.parse(
                    requireNotNull(TransactionAmountExpression.evaluateOrNull(state.targetAmountInput))
                        .canonicalAmount(),
                ).positive(requireNotNull(destinationCurrency))
            }.getOrElse {
                _uiState.update { it.copy(error = TransactionEntryError.INVALID_AMOUNT) }
                return
            }
        }
        val now = Instant.now(clock)
        // A new id is stored in pendingCreateId, so a retry after a failed create reuses it.
        val transactionId = editingTransactionId
            ?: pendingCreateId
            ?: idProvider().also { pendingCreateId = it }
        // Edits keep the original creation time and zone. New entries and copies use the current
        // instant, and copies use the current zone.
        val transaction = NewLedgerTransaction(
            id = transactionId,
            sourceAccountId = account.id,
            destinationAccountId = destination?.id,
            kind = state.kind.modelKind,
            amount = sourceAmount,
            currency = state.sourceCurrency,
            destinationAmount = destinationAmount,
            destinationCurrency = destinationCurrency,
            categoryId = categoryId,
            note = state.note.trim(),
            timestamp = state.timestamp,
            createdAt = originalCreatedAt?.takeUnless { copySource } ?: now,
            updatedAt = now,
            aggregationTimeZoneIdentifier = originalTimeZoneIdentifier ?: zoneIdProvider().id,
            attachmentPaths = state.attachmentPaths,
            tagIds = state.selectedTagIds,
            isExcludedFromStatistics = state.isExcludedFromStatistics,
            isExcludedFromBudget = state.isExcludedFromBudget,
        )
        // Set before the launch, so that clearing the view model during the write keeps the files.
        preserveAttachmentsForWrite = true
        _uiState.update {
            it.copy(
                isSaving = true,
                error = null,
            )
        }
        viewModelScope.launch {
            runCatching {
                // Copies and new entries both have a null editingTransactionId, so they are
                // created rather than edited.
                if (editingTransactionId == null) repository.create(transaction)
                else repository.edit(transaction)
            }.onSuccess {
                // The stored transaction now references these files, so the draft gives up
                // ownership of them.
                ownedAttachmentPaths.clear()
                DraftMediaProtection.release(this@TransactionEntryViewModel)
                preserveAttachmentsForWrite = false
                _uiState.update {
                    it.copy(isSaving = false, isSaved = true, error = null)
                }
            }.onFailure { failure ->
                preserveAttachmentsForWrite = false
                _uiState.update {
                    it.copy(
                        isSaving = false,
                        error = when {
                            // Two failure types get their own errors. Everything else becomes
                            // SAVE_FAILED.
                            failure is ProRequired -> TransactionEntryError.PRO_REQUIRED
                            failure is TransactionEntryRepositoryException &&
                                failure.reason == TransactionEntryFailureReason.MISSING_EXCHANGE_RATE ->
                                TransactionEntryError.MISSING_EXCHANGE_RATE
                            else -> TransactionEntryError.SAVE_FAILED
                        },
                    )
                }
            }
        }
    }

    override fun onCleared() {
        // Files are kept while a save is in flight.
        if (!preserveAttachmentsForWrite) discardDraftAttachments()
    }

    companion object {
        const val MAX_ATTACHMENTS = 9

        /**
         * A number with up to two decimals after "." or ",", followed by any number of + or -
         * terms. Every part may be empty, so "", "+" and "1,5-" match, while "1.234" does not.
         */
        private val AMOUNT_INPUT = Regex(
            "^[0-9]*([.,][0-9]{0,2})?" +
                "([+-][0-9]*([.,][0-9]{0,2})?)*$",
        )
        private val DIGITS = ('0'..'9').map(Char::toString).toSet()

        /**
         * Every account except the source. With no source there are none.
         */
        private fun compatibleDestinations(
            accounts: List<TransactionAccountOption>,
            source: TransactionAccountOption?,
        ): List<TransactionAccountOption> =
            source?.let { account -> accounts.filter { it.id != account.id } }.orEmpty()

        /**
         * Only the listed arguments are forwarded. The clock, zone, id provider and dispatcher
         * keep their defaults.
         */
        fun factory(
            repository: TransactionEntryRepository,
            attachmentImporter: TransactionAttachmentImporter? = null,
            discardAttachment: (String) -> Unit = {},
            initialTransactionId: String? = null,
            copySource: Boolean = false,
            preferredAccountId: String? = null,
            restoredDraft: Bundle? = null,
            initialExpenseOptions: TransactionEntryOptions? = null,
            createId: String? = null,
            awaitingPrefill: Boolean = false,
        ): ViewModelProvider.Factory = viewModelFactory {
            initializer {
                TransactionEntryViewModel(
                    repository,
                    attachmentImporter,
                    discardAttachment,
                    initialTransactionId = initialTransactionId,
                    copySource = copySource,
                    preferredAccountId = preferredAccountId,
                    restoredDraft = restoredDraft,
                    initialExpenseOptions = initialExpenseOptions,
                    createId = createId,
                    awaitingPrefill = awaitingPrefill,
                )
            }
        }
    }
}

/**
 * Balance increases and decreases are entered as income and expense.
 */
internal fun TransactionKind.toEntryKind(): TransactionEntryKind = when (this) {
    TransactionKind.INCOME,
    TransactionKind.BALANCE_INCREASE -> TransactionEntryKind.INCOME
    TransactionKind.EXPENSE,
    TransactionKind.BALANCE_DECREASE -> TransactionEntryKind.EXPENSE
    TransactionKind.TRANSFER -> TransactionEntryKind.TRANSFER
}

/**
 * The target field is only written for a transfer in separate mode whose focus is TARGET. Every
 * other focus in that mode writes the source.
 */
internal fun TransactionEntryUiState.withActiveAmount(value: String): TransactionEntryUiState =
    if (kind != TransactionEntryKind.TRANSFER || !enableSeparateAmounts) {
        copy(amountInput = value)
    } else if (amountFocus == TransactionAmountFocus.TARGET) {
        copy(targetAmountInput = value)
    } else {
        copy(sourceAmountInput = value)
    }

/**
 * For example, 12.500 gives "12.5" and 100 gives "100". The text "-0" becomes "0".
 */
internal fun BigDecimal.canonicalAmount(): String {
    val text = stripTrailingZeros().toPlainString()
    return if (text == "-0") "0" else text
}
