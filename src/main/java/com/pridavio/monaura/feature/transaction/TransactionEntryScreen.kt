/*
 * Builds the add and edit transaction form in Compose and connects it to
 * TransactionEntryViewModel. TransactionEntryRoute gets the view model and seeds it from a
 * saveable draft checkpoint. It writes each new state back into that checkpoint and hands the
 * state, plus view model callbacks, to TransactionEntryScreen. The screen keeps only local UI
 * state: which picker sheet is open and whether the native amount editor is shown. It lays out a
 * toolbar, kind tabs, an amount stage, a category strip, field chips and a calculator keypad. Each
 * error kind goes to a full-screen retry, the pro UI, a sheet or a dialog, and the protected flag
 * blocks back, most sheets and the amount editor.
 */
package com.pridavio.monaura.feature.transaction

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pridavio.monaura.core.designsystem.MonauraNativeBackHandler
import com.pridavio.monaura.core.designsystem.TransactionMediaStore
import com.pridavio.monaura.core.domain.CustomCurrencyRepository
import com.pridavio.monaura.core.domain.EntryCashEffect
import com.pridavio.monaura.core.domain.TransactionEntryOptions
import com.pridavio.monaura.core.domain.TransactionEntryRepository
import com.pridavio.monaura.core.domain.TransactionFieldType
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.zIndex
import com.pridavio.monaura.core.designsystem.MonauraDeferredProgress
import com.pridavio.monaura.core.designsystem.LocalProUi
import com.pridavio.monaura.core.designsystem.fields.AccountPickerSheet
import com.pridavio.monaura.core.designsystem.fields.CurrencyPickerSheet
import com.pridavio.monaura.core.designsystem.fields.DateTimePickerSheet
import com.pridavio.monaura.core.designsystem.fields.ImagesSheet
import com.pridavio.monaura.core.designsystem.fields.NoteEditorSheet
import com.pridavio.monaura.core.designsystem.fields.TagPickerSheet
import com.pridavio.monaura.core.model.CurrencyCode
import com.pridavio.monaura.feature.settings.TagEditorScreen
import java.time.Instant
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.Surface
import androidx.compose.material3.LocalTextStyle
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ColorProducer
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.sp
import com.pridavio.monaura.core.designsystem.MonauraActionColors
import com.pridavio.monaura.core.designsystem.contentSelectable
import com.pridavio.monaura.core.designsystem.rememberMonauraReducedMotion
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import com.pridavio.monaura.core.designsystem.ContentSurface
import com.pridavio.monaura.core.domain.TransactionCategoryOption
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.Dp
import com.pridavio.monaura.core.designsystem.CategoryEntityIcon
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.key
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material.icons.rounded.BarChart
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.CameraAlt
import androidx.compose.material.icons.rounded.EditNote
import androidx.compose.material.icons.rounded.LocalOffer
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material.icons.rounded.PieChart
import com.pridavio.monaura.core.designsystem.proQuota
import com.pridavio.monaura.core.designsystem.R as DesignSystemR
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.ui.graphics.vector.ImageVector
import kotlin.comparisons.maxOf
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.material.icons.rounded.ArrowDownward
import androidx.compose.material3.Switch
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.semantics.contentDescription
import com.pridavio.monaura.core.designsystem.FinanceAmount
import com.pridavio.monaura.core.designsystem.contentClickable
import com.pridavio.monaura.core.designsystem.formatEntryAmount
import com.pridavio.monaura.core.domain.TransactionAccountOption
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import com.pridavio.monaura.core.designsystem.SpatialWalletCard
import com.pridavio.monaura.core.designsystem.fields.formatFieldAccountBalance
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalView
import androidx.compose.runtime.NonRestartableComposable
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Currency
import java.util.Locale

/**
 * A composable getter, so it is read from the current MaterialTheme on every access and works only
 * in composable code. Every gold tint in this screen is the theme's primary colour, and the many
 * copy(alpha = …) calls make translucent variants of it.
 */
internal val ActionGold @Composable get() = MaterialTheme.colorScheme.primary
/**
 * Used by the kind tab bar and the retry button in ErrorState. KeyShape has the same 14dp radius
 * but is used only for the keypad keys and for the Save key's gradient and border.
 */
private val ControlShape = RoundedCornerShape(14.dp)
private val KeyShape = RoundedCornerShape(14.dp)

/**
 * A stateful wrapper: everything it owns is remembered here or held in the view model, and
 * TransactionEntryScreen gets only plain state and lambdas. A viewModel passed by the caller
 * replaces the one built here. A non-null presentation wraps the form and takes over back
 * handling, receiving onBack and a dismissEnabled flag.
 */
@Composable
fun TransactionEntryRoute(
    repository: TransactionEntryRepository,
    customCurrencyRepository: CustomCurrencyRepository,
    mediaStore: TransactionMediaStore,
    modifier: Modifier = Modifier,
    initialTransactionId: String? = null,
    copySource: Boolean = false,
    preferredAccountId: String? = null,
    categoryRefreshKey: Int = 0,
    fieldOrder: List<TransactionFieldType> = TransactionFieldType.defaultOrder,
    cashEffect: EntryCashEffect = EntryCashEffect.defaultEffect,
    cashEffectSound: Boolean = true,
    onManageCategories: () -> Unit = {},
    protected: Boolean = false,
    onCancel: () -> Unit = {},
    onSaved: () -> Unit = {},
    viewModel: TransactionEntryViewModel? = null,
    initialExpenseOptions: TransactionEntryOptions? = null,
    createId: String? = null,
    prefill: TransactionEntryPrefill? = null,
    inputPending: Boolean = false,
    submitEnabled: Boolean = true,
    presentation: (@Composable (onDismissRequest: () -> Unit, dismissEnabled: Boolean, content: @Composable () -> Unit) -> Unit)? = null,
) {
    // Saved with rememberSaveable so the draft survives recreation. Its bundle seeds the view
    // model's initial state, and syncDraftCheckpoint keeps writing the latest state back into it.
    val draftCheckpoint = rememberSaveable(saver = TransactionDraftCheckpoint.Saver) {
        TransactionDraftCheckpoint()
    }
    // The key gives each mix of transaction id, copy flag, preferred account and create id its own
    // view model in the current store. Null ids become empty strings, so a null id and an empty
    // one share a key. For example, editing id a1 without copying gives
    // "transaction-entry-a1-false--". The factory runs only when no model exists under that key,
    // so restoredDraft is read from the checkpoint only when the model is created, not on later
    // recompositions.
    val entryModel = viewModel ?: viewModel<TransactionEntryViewModel>(
        key = "transaction-entry-${initialTransactionId.orEmpty()}-$copySource-${preferredAccountId.orEmpty()}-${createId.orEmpty()}",
        factory = TransactionEntryViewModel.factory(
            repository = repository,
            attachmentImporter = TransactionAttachmentImporter(mediaStore::prepare),
            discardAttachment = mediaStore::discard,
            initialTransactionId = initialTransactionId,
            copySource = copySource,
            preferredAccountId = preferredAccountId,
            restoredDraft = draftCheckpoint.bundle,
            initialExpenseOptions = initialExpenseOptions,
            createId = createId,
            awaitingPrefill = inputPending || prefill != null,
        ),
    )
    // Runs again whenever prefill or inputPending changes. A prefill wins: while one is set,
    // inputPending is not forwarded at all, and the pending flag reaches the model only when
    // prefill is null. Passing the same prefill again does not reapply it, because the effect keys
    // have not changed.
    LaunchedEffect(prefill, inputPending) {
        if (prefill != null) {
            entryModel.applyPrefill(prefill)
        } else {
            entryModel.setInputPending(inputPending)
        }
    }
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED. On
    // return, the latest emitted state becomes the value, so states emitted in the background are
    // not replayed one by one.
    val uiState = entryModel.uiState.collectAsStateWithLifecycle()
    // derivedStateOf makes readers of latestSaving react only when isSaving flips, not on every
    // new uiState such as each keypad press. onBack and presentation's dismissEnabled depend on
    // it.
    val latestSaving by remember(uiState) { derivedStateOf { uiState.value.isSaving } }
    // Saved so it survives recreation, and the refresh fires only for a key value not applied yet.
    // Example: starting at 0, a parent bump to 1 calls refreshTaxonomy once. Recreating the screen
    // with the key still at 1 restores 1 and skips the call. The first key never triggers a
    // refresh, because it starts out as already applied.
    var appliedCategoryRefreshKey by rememberSaveable { mutableIntStateOf(categoryRefreshKey) }
    LaunchedEffect(categoryRefreshKey) {
        if (categoryRefreshKey != appliedCategoryRefreshKey) {
            appliedCategoryRefreshKey = categoryRefreshKey
            entryModel.refreshTaxonomy()
        }
    }
    // Rebuilt whenever latestSaving or protected changes, so the guard always sees current values.
    // Back is ignored while a save runs or while protected. Otherwise the model is first told to
    // discard draft attachments, and only then does onCancel run.
    val onBack = remember(entryModel, onCancel, latestSaving, protected) {
        {
            if (!latestSaving && !protected) {
                entryModel.discardDraftAttachments()
                onCancel()
            }
        }
    }
    // A lambda, so it can be called inline or handed to presentation. Everything inside reads
    // uiState.value, so it recomposes with each new state.
    val content: @Composable () -> Unit = {
        Box(modifier = modifier) {
            val currentState = uiState.value
            // Keyed by the state object, so each new state starts it again and writes the latest
            // values into the saveable checkpoint. A restored draft therefore reflects the last
            // state this composition saw.
            LaunchedEffect(currentState) {
                syncDraftCheckpoint(currentState, draftCheckpoint, entryModel)
            }
            // Keyed by isSaved, so onSaved fires when it becomes true and not on later states that
            // keep it true. On a fresh composition, for example after recreation, a state that is
            // already saved calls onSaved again.
            LaunchedEffect(currentState.isSaved) {
                if (currentState.isSaved) onSaved()
            }
            // Only one back handler is ever installed. Without presentation the form handles
            // system back here; with one, back goes through presentation's onDismissRequest
            // instead.
            if (presentation == null) MonauraNativeBackHandler(onBack = onBack)
            // With submitting disabled, the form is shown as still waiting for input.
            val screenState = if (submitEnabled) currentState else currentState.copy(isInputPending = true)
            // isEditing is true only for an existing id that is not being copied, so a copy is
            // titled as a new transaction.
            TransactionEntryScreen(
                state = screenState,
                customCurrencyRepository = customCurrencyRepository,
                mediaStore = mediaStore,
                fieldOrder = fieldOrder,
                cashEffect = cashEffect,
                cashEffectSound = cashEffectSound,
                isEditing = initialTransactionId != null && !copySource,
                protected = protected,
                onCancel = onBack,
                onManageCategories = onManageCategories,
                onKindChanged = entryModel::onKindChanged,
                onDigit = entryModel::onKeypadDigit,
                onOperator = entryModel::onKeypadOperator,
                onBackspace = entryModel::onKeypadBackspace,
                onClear = entryModel::onKeypadClear,
                onEquals = entryModel::onKeypadEquals,
                onAmountChanged = entryModel::onAmountChanged,
                onAccountSelected = entryModel::onAccountSelected,
                onDestinationAccountSelected = entryModel::onDestinationAccountSelected,
                onSourceCurrencySelected = entryModel::onSourceCurrencySelected,
                onDestinationCurrencySelected = entryModel::onDestinationCurrencySelected,
                onCategorySelected = entryModel::onCategorySelected,
                onNoteChanged = entryModel::onNoteChanged,
                onSeparateAmountsChanged = entryModel::onSeparateAmountsChanged,
                onAmountFocusChanged = entryModel::onAmountFocusChanged,
                onDateSelected = entryModel::onDateSelected,
                onTagsSelected = entryModel::onTagsSelected,
                onCreateTag = entryModel::createTag,
                onAttachmentsSelected = entryModel::importAttachments,
                onAttachmentRemoved = entryModel::removeAttachment,
                onOpenAttachments = entryModel::openAttachmentSheet,
                onFinishAttachments = entryModel::finishAttachmentSheet,
                onAttachmentError = { entryModel.reportAttachmentImportFailure() },
                onExcludeFromStatisticsChanged = entryModel::onExcludeFromStatisticsChanged,
                onExcludeFromBudgetChanged = entryModel::onExcludeFromBudgetChanged,
                onSubmit = {
                    if (submitEnabled) {
                        // Checked here as well because the keypad's Save key stays clickable
                        // whenever no save is running. A tap while submitting is disabled never
                        // reaches submit().
                        entryModel.submit()
                    }
                },
                onRetry = entryModel::loadOptions,
                onDismissError = entryModel::dismissError,
                modifier = Modifier,
            )
        }
    }
    // dismissEnabled repeats onBack's own guard, so the wrapper can block its dismissal in exactly
    // the cases where onBack would ignore the request.
    if (presentation == null) {
        content()
    } else {
        presentation(onBack, !latestSaving && !protected, content)
    }
}

/**
 * Holds no data of its own beyond the open sheet and the amount-editor flag. All values come from
 * state and every change leaves through a callback, so it can be composed from a hand-built state.
 */
@Composable
fun TransactionEntryScreen(
    state: TransactionEntryUiState,
    customCurrencyRepository: CustomCurrencyRepository,
    mediaStore: TransactionMediaStore,
    fieldOrder: List<TransactionFieldType> = TransactionFieldType.defaultOrder,
    cashEffect: EntryCashEffect = EntryCashEffect.defaultEffect,
    cashEffectSound: Boolean = true,
    isEditing: Boolean = false,
    protected: Boolean = false,
    onCancel: () -> Unit,
    onManageCategories: () -> Unit,
    onKindChanged: (TransactionEntryKind) -> Unit,
    onDigit: (String) -> Unit,
    onOperator: (Char) -> Unit,
    onBackspace: () -> Unit,
    onClear: () -> Unit,
    onEquals: () -> Unit,
    onAmountChanged: (String) -> Unit,
    onAccountSelected: (String) -> Unit,
    onDestinationAccountSelected: (String) -> Unit,
    onSourceCurrencySelected: (CurrencyCode) -> Unit,
    onDestinationCurrencySelected: (CurrencyCode) -> Unit,
    onCategorySelected: (String) -> Unit,
    onNoteChanged: (String) -> Unit,
    onSeparateAmountsChanged: (Boolean) -> Unit,
    onAmountFocusChanged: (TransactionAmountFocus) -> Unit,
    onDateSelected: (Instant) -> Unit,
    onTagsSelected: (Set<String>) -> Unit,
    onCreateTag: (String, String, (String) -> Unit) -> Unit,
    onAttachmentsSelected: (List<Uri>, () -> Unit) -> Unit,
    onAttachmentRemoved: (String) -> Unit,
    onOpenAttachments: () -> Unit = {},
    onFinishAttachments: (Boolean) -> Unit = {},
    onAttachmentError: () -> Unit,
    onExcludeFromStatisticsChanged: (Boolean) -> Unit,
    onExcludeFromBudgetChanged: (Boolean) -> Unit,
    onSubmit: () -> Unit,
    onRetry: () -> Unit,
    onDismissError: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Both are saveable, so an open picker or the amount editor comes back after recreation.
    var sheet by rememberSaveable { mutableStateOf<EntrySheet?>(null) }
    var amountKeyboard by rememberSaveable { mutableStateOf(false) }
    // While protected the editor is not composed, but amountKeyboard keeps its value, so the
    // editor comes back once protection ends. It starts from activeAmountInput. Confirming sends
    // the edited text to onAmountChanged and then closes; dismissing closes without touching the
    // amount.
    if (amountKeyboard && !protected) NativeAmountEditor(
        initial = state.activeAmountInput,
        onConfirm = { onAmountChanged(it); amountKeyboard = false },
        onDismiss = { amountKeyboard = false }
    )
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
    ) {
        AmbientBackground()
        // A load failure with no accounts leaves nothing to edit, so the whole form is replaced by
        // the retry screen. If accounts did load, the same error shows in the dialog further down,
        // over a form that still works.
        if (state.error == TransactionEntryError.LOAD_FAILED && state.accounts.isEmpty()) {
            ErrorState(onRetry = onRetry)
        } else {
            Column(
                Modifier
                    .fillMaxSize()
                    .safeDrawingPadding()
                    .testTag("transaction_editor"),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // zIndex 2 draws the toolbar above the siblings that follow it in the column
                // wherever their content overlaps it.
                EntryControls(Modifier.zIndex(2f)) {
                    TransactionToolbar(
                        isEditing = isEditing,
                        onCancel = onCancel
                    )
                }
                EntryControls {
                    TransactionTypeBar(
                        selected = state.kind,
                        onSelected = onKindChanged,
                        modifier = Modifier.padding(start = 20.dp, top = 4.dp, end = 20.dp)
                    )
                }
                // Transfers swap the coin stage and category strip for the transfer stage, which
                // takes all remaining height through weight(1f). Expense and income keep the stage
                // and the category strip.
                if (state.kind == TransactionEntryKind.TRANSFER) {
                    EntryControls(
                        Modifier
                            .weight(1f)
                            .fillMaxWidth()
                    ) {
                        amountStageSection(
                            state = state,
                            onSheetRequested = { sheet = it },
                            onSeparateAmountsChanged = onSeparateAmountsChanged,
                            onAmountFocusChanged = onAmountFocusChanged,
                            onAmountKeyboardRequested = { amountKeyboard = true }
                        )
                    }
                } else {
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .testTag("transaction_stage"),
                        contentAlignment = Alignment.Center
                    ) {
                        // The stage height is capped by a token chosen by the cash effect, with
                        // the banknote stack getting its own maximum. fillMaxHeight then fills
                        // whatever the weighted box allows, up to that cap. CoinStage is not
                        // inside EntryControls, so it sees the full system font scale.
                        CoinStage(
                            amount = state.amountInput,
                            onEditAmount = { amountKeyboard = true },
                            currencyCode = state.sourceCurrency.name,
                            customCurrencyRepository = customCurrencyRepository,
                            cashEffect = cashEffect,
                            cashEffectSound = cashEffectSound,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(max = if (cashEffect == EntryCashEffect.BANKNOTE_STACK) EntryLayoutTokens.fallingStageMaximumHeight else EntryLayoutTokens.classicStageMaximumHeight)
                                .fillMaxHeight()
                        )
                    }
                    EntryControls {
                        CategoryStrip(
                            categories = state.categories,
                            selectedCategoryId = state.selectedCategoryId,
                            onSelected = onCategorySelected,
                            onManage = onManageCategories,
                            modifier = Modifier
                                .padding(bottom = 6.dp)
                                .testTag("transaction_categories")
                        )
                    }
                }
                // The chips and keypad have no weight, so Column measures them first and the
                // weighted stage above takes only the height that is left.
                EntryControls {
                    lowerSection(
                        state = state,
                        fieldOrder = fieldOrder,
                        onSheetRequested = { sheet = it },
                        onOpenAttachments = onOpenAttachments,
                        onExcludeFromBudgetChanged = onExcludeFromBudgetChanged,
                        onExcludeFromStatisticsChanged = onExcludeFromStatisticsChanged
                    )
                }
                EntryControls {
                    // canSave and isSaving only change the keypad's looks and its enabled state;
                    // the amount itself lives in the model and arrives through state.
                    AmountKeypad(
                        canSave = state.canSubmit,
                        isSaving = state.isSaving,
                        onDigit = onDigit,
                        onOperator = onOperator,
                        onBackspace = onBackspace,
                        onClear = onClear,
                        onEquals = onEquals,
                        onSave = onSubmit,
                        modifier = Modifier.padding(start = 12.dp, end = 12.dp, bottom = 16.dp)
                    )
                }
            }
        }
        // Drawn over the form rather than in place of it, so the input stays visible while options
        // load. It sits 58dp below the safe-drawing inset, under the toolbar.
        if (state.isLoading) MonauraDeferredProgress(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .safeDrawingPadding()
                .padding(top = 58.dp), size = 18.dp
        )
    }

    // Null when no pro UI is provided through LocalProUi. In that case PRO_REQUIRED falls through
    // to the generic save-failed dialog instead of opening it.
    val ui = LocalProUi.current
    // The error is dismissed before ui.open(), so the state stops reporting PRO_REQUIRED. Because
    // protected is a key, a PRO_REQUIRED raised while protected is acted on once protection ends.
    LaunchedEffect(
        state.error,
        protected
    ) {
        if (state.error == TransactionEntryError.PRO_REQUIRED && !protected && ui != null) {
            onDismissError(); ui.open()
        }
    }

    // No dialog while protected or while a sheet is open, since sheets show their own tag and
    // image errors. None for PRO_REQUIRED when the pro UI took it, and none for the load failure
    // that ErrorState already covers. Example: TAG_DUPLICATE raised in the tag sheet shows inside
    // the sheet; if the sheet closes with the error still set, this dialog shows it.
    if (!protected && sheet == null && state.error != null && (state.error != TransactionEntryError.PRO_REQUIRED || ui == null) && (state.error != TransactionEntryError.LOAD_FAILED || state.accounts.isNotEmpty())) {
        AlertDialog(
            onDismissRequest = onDismissError,
            confirmButton = { TextButton(onClick = onDismissError) { Text(stringResource(android.R.string.ok)) } },
            title = { Text(stringResource(R.string.transaction_save_failed_title)) },
            text = { Text(errorMessage(state.error)) })
    }
    // While protected, only the images sheet may stay open.
    when (if (protected && sheet != EntrySheet.IMAGES) null else sheet) {
        null -> Unit

        // The pickers close themselves after a choice by resetting sheet, so one tap both updates
        // the model and dismisses the sheet. The title follows the kind, for example the
        // source-account label for transfers.
        EntrySheet.SOURCE_ACCOUNT -> AccountPickerSheet(
            title = accountSheetTitle(state.kind),
            accounts = state.accounts,
            selectedId = state.selectedAccountId,
            onSelected = { onAccountSelected(it.id); sheet = null },
            onDismiss = { sheet = null })

        // Uses destinationAccounts, a list separate from the source picker's accounts.
        EntrySheet.DESTINATION_ACCOUNT -> AccountPickerSheet(
            title = stringResource(R.string.transaction_destination_account_label),
            accounts = state.destinationAccounts,
            selectedId = state.selectedDestinationAccountId,
            onSelected = { onDestinationAccountSelected(it.id); sheet = null },
            onDismiss = { sheet = null })

        // Both currency pickers mark the current choice by the enum name and report a CurrencyCode
        // back.
        EntrySheet.SOURCE_CURRENCY -> CurrencyPickerSheet(
            title = stringResource(R.string.transaction_select_currency),
            selectedCurrencyCode = state.sourceCurrency.name,
            onSelected = { onSourceCurrencySelected(it); sheet = null },
            onDismiss = { sheet = null })

        EntrySheet.DESTINATION_CURRENCY -> CurrencyPickerSheet(
            title = stringResource(R.string.transaction_select_currency),
            selectedCurrencyCode = state.destinationCurrency.name,
            onSelected = { onDestinationCurrencySelected(it); sheet = null },
            onDismiss = { sheet = null })

        // Unlike the pickers, the note editor and date picker stay open after a change. Each edit
        // or selection goes straight to the model, and only onDismiss closes them.
        EntrySheet.NOTE -> NoteEditorSheet(
            note = state.note,
            onNoteChanged = onNoteChanged,
            onDismiss = { sheet = null })

        EntrySheet.DATE -> DateTimePickerSheet(
            timestamp = state.timestamp,
            onSelected = onDateSelected,
            onDismiss = { sheet = null })

        // The selection is applied only through onDone; dismissing discards the picker's pending
        // choice. New tags go through onCreateTag, whose last parameter is a (String) -> Unit
        // callback passed through from the sheet. The editor slot fills TagEditorScreen with the
        // sheet's initial name, error and cancel callback, and turns its result into name and
        // colour for onSave. tagErrorMessage passes only tag errors to the sheet.
        EntrySheet.TAGS -> TagPickerSheet(
            tags = state.tags,
            selectedIds = state.visibleSelectedTagIds,
            isCreating = state.isCreatingTag,
            error = tagErrorMessage(state.error),
            onCreate = onCreateTag,
            editor = { initialName, error, onSave, onCancelEditor ->
                TagEditorScreen(
                    null,
                    state.isCreatingTag,
                    onCancelEditor,
                    { onSave(it.name, it.color) },
                    null,
                    initialName,
                    error,
                    onDismissError
                )
            },
            onDone = { onTagsSelected(it); sheet = null },
            onDismiss = { sheet = null })

        // The nine-image cap is enforced by the sheet and reported through ATTACHMENT_LIMIT. Dismiss
        // reports false and cancel reports true to onFinishAttachments. The sheet is hidden while
        // protected.
        EntrySheet.IMAGES -> ImagesSheet(
            paths = state.attachmentPaths,
            maxImages = TransactionEntryViewModel.MAX_ATTACHMENTS,
            mediaStore = mediaStore,
            isImporting = state.isImportingAttachments,
            error = when (state.error) {
                // Only the two attachment errors show inside the sheet. Any other error leaves it
                // clear and waits for the dialog once the sheet closes.
                TransactionEntryError.ATTACHMENT_LIMIT -> stringResource(R.string.transaction_images_error_limit)
                TransactionEntryError.ATTACHMENT_IMPORT_FAILED -> stringResource(R.string.transaction_images_error_import)
                else -> null
            },
            onImport = onAttachmentsSelected,
            onRemove = onAttachmentRemoved,
            onImportError = onAttachmentError,
            onDismiss = { onFinishAttachments(false); sheet = null },
            onCancel = { onFinishAttachments(true); sheet = null },
            visible = !protected
        )
    }
}

private fun currentSheet(state: MutableState<EntrySheet>): EntrySheet = state.value

private fun flagValue(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

/**
 * Turns each tap on the transfer stage into the EntrySheet to open. The sheet is opened by
 * TransactionEntryScreen's local state, not by the model.
 */
@Composable
private fun amountStageSection(
    state: TransactionEntryUiState,
    onSheetRequested: (EntrySheet) -> Unit,
    onSeparateAmountsChanged: (Boolean) -> Unit,
    onAmountFocusChanged: (TransactionAmountFocus) -> Unit,
    onAmountKeyboardRequested: () -> Unit,
) {
    TransferStage(
        state = state,
        onSourceTapped = { onSheetRequested(EntrySheet.SOURCE_ACCOUNT) },
        onDestinationTapped = { onSheetRequested(EntrySheet.DESTINATION_ACCOUNT) },
        onSourceCurrencyTapped = { onSheetRequested(EntrySheet.SOURCE_CURRENCY) },
        onDestinationCurrencyTapped = { onSheetRequested(EntrySheet.DESTINATION_CURRENCY) },
        onSeparateAmountsChanged = onSeparateAmountsChanged,
        onAmountFocusChanged = onAmountFocusChanged,
        onEditAmount = onAmountKeyboardRequested,
        modifier = Modifier.fillMaxSize(),
    )
}

/**
 * Each exclusion chip sends the inverse of the value captured in the state at composition. Two
 * taps before the state updates therefore both send the same value rather than toggling back.
 */
@Composable
private fun lowerSection(
    state: TransactionEntryUiState,
    fieldOrder: List<TransactionFieldType>,
    onSheetRequested: (EntrySheet) -> Unit,
    onOpenAttachments: () -> Unit,
    onExcludeFromBudgetChanged: (Boolean) -> Unit,
    onExcludeFromStatisticsChanged: (Boolean) -> Unit,
) {
    // Images call onOpenAttachments before the sheet opens, so the model hears about it first. The
    // sheet's dismiss or cancel later reports the outcome through onFinishAttachments.
    FieldChips(
        state = state,
        fieldOrder = fieldOrder,
        onAccountTapped = { onSheetRequested(EntrySheet.SOURCE_ACCOUNT) },
        onCurrencyTapped = { onSheetRequested(EntrySheet.SOURCE_CURRENCY) },
        onDateTapped = { onSheetRequested(EntrySheet.DATE) },
        onTagsTapped = { onSheetRequested(EntrySheet.TAGS) },
        onImagesTapped = {
            onOpenAttachments()
            onSheetRequested(EntrySheet.IMAGES)
        },
        onNoteTapped = { onSheetRequested(EntrySheet.NOTE) },
        onExcludeBudgetTapped = { onExcludeFromBudgetChanged(!state.isExcludedFromBudget) },
        onExcludeTapped = { onExcludeFromStatisticsChanged(!state.isExcludedFromStatistics) },
        modifier =
            Modifier
                .padding(bottom = 6.dp)
                .testTag("transaction_fields"),
    )
}

/**
 * Wraps a control group in a Box that swaps in a changed density for everything inside. The
 * toolbar, tabs, transfer stage, category strip, chips and keypad use it.
 */
@Composable
private fun EntryControls(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val currentDensity = LocalDensity.current
    // Keeps the density but caps the font scale at 1.3 for the content.
    val keypadDensity =
        remember(currentDensity) {
            // Example: a system font scale of 2.0 becomes 1.3 here, so 13.sp text renders at about
            // 16.9dp instead of 26dp. Scales at or below 1.3 pass through unchanged. It is
            // remembered per incoming density, so a new Density is built only when the system
            // values change.
            Density(
                density = currentDensity.density,
                fontScale = currentDensity.fontScale.coerceAtMost(1.3f),
            )
        }
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        CompositionLocalProvider(LocalDensity provides keypadDensity) {
            content()
        }
    }
}

/**
 * Two large translucent ovals, offset so most of each lies beyond the top-end and bottom-start
 * corners, blurred into soft glows behind the rest of the screen. Unbounded edge treatment lets
 * the blur spread past each oval's own bounds instead of being clipped to them.
 */
@Composable
private fun AmbientBackground() {
    Box(modifier = Modifier.fillMaxSize()) {
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .offset(110.dp, (-115).dp)
                .size(width = 300.dp, height = 220.dp)
                .blur(radius = 80.dp, edgeTreatment = BlurredEdgeTreatment.Unbounded)
                .background(ActionGold.copy(alpha = 0.11f), CircleShape)
        )
        Box(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .offset((-145).dp, 120.dp)
                .size(width = 270.dp, height = 200.dp)
                .blur(radius = 90.dp, edgeTreatment = BlurredEdgeTreatment.Unbounded)
                .background(Color(0xFFF1D9A1).copy(alpha = 0.05f), CircleShape)
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TransactionToolbar(
    isEditing: Boolean,
    onCancel: () -> Unit,
) {
    // Example: a 22sp title at the capped scale of 1.3 converts to about 28.6dp, and adding 24dp
    // gives 52.6dp, so the 64dp floor wins. Only a title taller than 40dp after scaling makes the
    // bar grow.
    val headlineSize = MaterialTheme.typography.titleLarge.fontSize
    val density = LocalDensity.current
    // Grow the bar with the title's font size, never below 64dp.
    val toolbarHeight = with(density) {
        maxOf(64.dp, headlineSize.toDp() + 24.dp)
    }
    // Zero insets, because the column around it already applies safeDrawingPadding. The default
    // TopAppBar insets would add the status-bar padding a second time.
    val toolbarInsets = WindowInsets(0, 0, 0, 0)
    TopAppBar(
        title = {
            Text(
                text = stringResource(if (isEditing) R.string.transaction_edit_title else R.string.transaction_title),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                modifier = Modifier.semantics { heading() },
            )
        },
        modifier = Modifier.zIndex(1f),
        navigationIcon = {
            IconButton(onClick = onCancel) {
                Icon(Icons.Filled.Close, contentDescription = stringResource(DesignSystemR.string.field_close))
            }
        },
        expandedHeight = toolbarHeight,
        windowInsets = toolbarInsets,
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Color.Transparent,
        ),
    )
}

/**
 * selectionProgress animates the selected kind's ordinal as a float, for example from 0 for
 * EXPENSE toward 2 for TRANSFER. The sliding highlight and the label colours both read it while
 * drawing, so the animation redraws without recomposing the tabs.
 */
@Composable
private fun TransactionTypeBar(
    selected: TransactionEntryKind,
    onSelected: (TransactionEntryKind) -> Unit,
    modifier: Modifier = Modifier,
) {
    // With reduced motion the highlight moves with a short 120ms ease-out tween instead of the
    // spring.
    val reducedMotion = rememberMonauraReducedMotion()
    val selectionProgress = animateFloatAsState(
        targetValue = selected.ordinal.toFloat(),
        animationSpec = if (reducedMotion) {
            tween(durationMillis = 120, easing = EaseOut)
        } else {
            spring(
                dampingRatio = 0.84f,
                stiffness = 341.5f,
            )
        },
        label = "entryTypeSelection",
    )
    val selectedIndicatorColors = listOf(
        MonauraActionColors.start,
        MonauraActionColors.end,
    )
    val inactiveTextColor = MaterialTheme.colorScheme.onSurfaceVariant
    // The tab count comes from the enum, so segment widths and positions follow the number of
    // kinds rather than a fixed three.
    val kindCount = TransactionEntryKind.entries.size
    // Inside EntryControls the font scale is at most 1.3, so 13sp is at most about 16.9dp, and
    // with 20dp added that stays under 44dp. The bar is therefore 44dp tall there.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .height(
                maxOf(
                    44.dp,
                    with(LocalDensity.current) { 13.sp.toDp() } + 20.dp,
                ),
            ),
        shape = ControlShape,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(
            0.8.dp,
            MaterialTheme.colorScheme.outline.copy(alpha = 0.55f),
        ),
    ) {
        // Draws the gradient highlight sliding between the segments as the selection animates.
        val selectionDraw = remember<DrawScope.() -> Unit>(kindCount, selectionProgress, selectedIndicatorColors) {
            {
                // size is the Row's area inside its 4dp padding, because drawBehind comes after
                // padding. Example with a 306px-wide row, a 3px gap and three kinds: each segment
                // is (306 - 6) / 3 = 100px, and progress 1.0 starts it at 103px, while 0.5 starts
                // it at 51.5px. In RTL the same start is measured from the right edge: 306 - 103 -
                // 100 = 103.
                val gap = EntryTypeSelectionTokens.gap.toPx()
                val indicatorWidth = (size.width - gap * (kindCount - 1)) / kindCount
                val indicatorStart = selectionProgress.value * (indicatorWidth + gap)
                val startX = if (layoutDirection == LayoutDirection.Rtl) {
                    size.width - indicatorStart - indicatorWidth
                } else {
                    indicatorStart
                }
                drawRoundRect(
                    brush = Brush.linearGradient(
                        colors = selectedIndicatorColors,
                        start = Offset(startX, 0f),
                        end = Offset(startX + indicatorWidth, size.height),
                    ),
                    topLeft = Offset(startX, 0f),
                    size = Size(indicatorWidth, size.height),
                    cornerRadius = CornerRadius(EntryTypeSelectionTokens.cornerRadius.toPx()),
                )
            }
        }
        Row(
            modifier = Modifier
                .padding(4.dp)
                .drawBehind(selectionDraw),
            horizontalArrangement = Arrangement.spacedBy(EntryTypeSelectionTokens.gap),
            verticalAlignment = Alignment.Top,
        ) {
            TransactionEntryKind.entries.forEach { item ->
                val isSelected = item == selected
                // Remembered per item, so each tab keeps the same click lambda across
                // recompositions.
                val onClick = remember(onSelected, item) { { onSelected(item) } }
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .contentSelectable(
                            selected = isSelected,
                            role = Role.Tab,
                            onClick = onClick,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    val text = transactionKindLabel(item)
                    // The font weight switches at once on selection, while the colour follows the
                    // animation.
                    BasicText(
                        text = text,
                        style = LocalTextStyle.current.merge(
                            fontSize = 13.sp,
                            fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Medium,
                        ),
                        color = remember(selectionProgress, item, inactiveTextColor) {
                            // The fraction is 1 minus the distance between the animated progress
                            // and the tab's ordinal, clamped to 0..1. With progress 1.4, INCOME
                            // (ordinal 1) gets 0.6 of the way to white, TRANSFER (2) gets 0.4, and
                            // EXPENSE (0) stays at the inactive colour.
                            ColorProducer {
                                androidx.compose.ui.graphics.lerp(
                                    inactiveTextColor,
                                    Color.White,
                                    (1f - kotlin.math.abs(selectionProgress.value - item.ordinal)).coerceIn(0f, 1f),
                                )
                            }
                        },
                    )
                }
            }
        }
    }
}

/**
 * 在布局高度内纵向居中放置内容，横向贴左。
 */
private fun Placeable.PlacementScope.coinStage3Placement(
    placeable: Placeable,
    layoutHeight: Int,
    contentHeight: Int,
) {
    // Integer division rounds toward zero: a 101px layout with 60px content gives y = 20. Content
    // taller than the layout gets a negative y; 120px in 100px gives -10, so it overflows equally
    // above and below. placeRelative mirrors x in RTL, so x = 0 stays at the start edge.
    placeable.placeRelative(
        x = 0,
        y = (layoutHeight - contentHeight) / 2,
    )
}

/**
 * Draws a 62dp translucent circle holding the given symbol in translucent gold, with a centred
 * localized hint below it. The caller decides when it appears and which symbol it shows.
 */
@Composable
internal fun EmptyMoneyStage(symbol: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Surface(
            modifier = Modifier.size(62.dp),
            shape = CircleShape,
            color = MaterialTheme.colorScheme.surface.copy(alpha = 0.80f),
            border = BorderStroke(0.8.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.55f)),
            shadowElevation = 8.dp,
        ) {
            Box(contentAlignment = Alignment.Center) {
                Text(
                    text = symbol,
                    color = ActionGold.copy(alpha = 0.78f),
                    fontSize = 25.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        Text(
            text = stringResource(R.string.transaction_amount_empty_hint),
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.82f),
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
        )
    }
}

// Lays out the top-level categories as chips, and beneath them the children
// of the selected category.
@Composable
private fun CategoryStrip(
    categories: List<TransactionCategoryOption>,
    selectedCategoryId: String?,
    onSelected: (String) -> Unit,
    onManage: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // topLevel is remembered per list, while selected and activeTopLevelId are worked out on each
    // composition. A selected child resolves to its parent, so the parent chip stays highlighted;
    // choosing a child of P makes P active. A null or unknown selectedCategoryId leaves no top
    // chip selected and no child row. Only one level is resolved: a category whose parent is
    // itself a child has no top-level chip to highlight.
    val topLevel = remember(categories) { categories.filter { it.parentId == null } }
    val selected = categories.firstOrNull { it.id == selectedCategoryId }
    val activeTopLevelId = selected?.parentId ?: selected?.id
    val children = remember(categories, activeTopLevelId) {
        activeTopLevelId?.let { parentId ->
            categories.filter { it.parentId == parentId }
        }.orEmpty()
    }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp)
                .padding(horizontal = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.transaction_category_label),
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.8.sp,
            )
            ContentSurface(onClick = onManage, color = Color.Transparent) {
                Text(
                    text = stringResource(R.string.transaction_category_manage),
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 2.dp),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Bold),
                )
            }
        }

        // Row height grows with the font scale so chip labels are not clipped.
        val topRowLabelHeight = with(LocalDensity.current) { 11.sp.toDp() }
        // Example at the capped scale of 1.3: 11sp is about 14.3dp, times 1.5 is 21.45dp, and
        // adding 46dp gives about 67.5dp. At scale 1.0 it is 62.5dp, so the 62dp floor matters
        // only below a scale of about 0.97.
        EntryCategoryRow(
            topLevel,
            Modifier
                .height(maxOf(62.dp, 46.dp + topRowLabelHeight * 1.5f))
                .selectableGroup(),
            10.dp,
        ) { option ->
            CategoryChip(
                option = option,
                selected = option.id == activeTopLevelId,
                onClick = { onSelected(option.id) },
            )
        }

        // At scale 1.0, 12sp times 1.5 plus 10dp is exactly 28dp; larger scales grow it, to about
        // 33.4dp at 1.3.
        val childLabelHeight = with(LocalDensity.current) { 12.sp.toDp() }
        val contentMinHeight = maxOf(28.dp, childLabelHeight * 1.5f + 10.dp)
        // When the active parent has no children, the Spacer keeps the same height, so the chips
        // and keypad below do not move as the selection changes.
        if (children.isEmpty()) {
            Spacer(modifier = Modifier.height(contentMinHeight))
        } else {
            // Material components normally pad themselves up to a minimum touch size. Providing
            // 0dp here turns that off inside the child row, so it keeps contentMinHeight.
            CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 0.dp) {
                // Child chips compare against selectedCategoryId itself, so only the exact child
                // is marked, while the top row marks the parent.
                EntryCategoryRow(
                    children,
                    Modifier
                        .fillMaxWidth()
                        .height(contentMinHeight)
                        .selectableGroup(),
                    10.dp,
                ) { option ->
                    CategoryChip(
                        option = option,
                        selected = option.id == selectedCategoryId,
                        onClick = { onSelected(option.id) },
                    )
                }
            }
        }
    }
}

// One row of selectable category chips; the selected chip is tinted with the action gold.
@Composable
private fun CategoryStripContent(
    categories: List<TransactionCategoryOption>,
    rowHeight: Dp,
    selectedCategoryId: String,
    onCategorySelected: (String) -> Unit,
) {
    // Each category becomes a pill that fills rowHeight, spaced 6dp apart. The selected one gets a
    // gold fill and border, and its icon and text switch to onBackground; the rest tint the icon
    // with the category's own colour. selectedCategoryId cannot be null, so a caller with no
    // selection must pass an id that matches nothing.
    EntryCategoryRow(
        categories,
        Modifier.height(rowHeight),
        6.dp,
    ) { category ->
        val selected = category.id == selectedCategoryId
        ContentSurface(
            onClick = { onCategorySelected(category.id) },
            shape = CircleShape,
            color = if (selected) {
                ActionGold.copy(alpha = 0.16f)
            } else {
                MaterialTheme.colorScheme.onSurface.copy(alpha = 0.045f)
            },
            border = BorderStroke(
                width = 0.8.dp,
                color = if (selected) {
                    ActionGold.copy(alpha = 0.34f)
                } else {
                    MaterialTheme.colorScheme.outline.copy(alpha = 0.35f)
                },
            ),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxHeight()
                    .padding(horizontal = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                CategoryEntityIcon(
                    value = category.icon,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = if (selected) MaterialTheme.colorScheme.onBackground else categoryColor(category.color),
                    customIconPath = category.customIconPath,
                )
                // Font padding is turned off and the line height trimmed on both sides, so the
                // 12sp label centres against the 14dp icon inside a short pill.
                Text(
                    text = categoryDisplayName(category),
                    color = if (selected) {
                        MaterialTheme.colorScheme.onBackground
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                    fontSize = 12.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                    maxLines = 1,
                    style = LocalTextStyle.current.copy(
                        platformStyle = PlatformTextStyle(includeFontPadding = false),
                        lineHeightStyle = LineHeightStyle(
                            alignment = LineHeightStyle.Alignment.Center,
                            trim = LineHeightStyle.Trim.Both,
                        ),
                    ),
                )
            }
        }
    }
}

// Lays out category options in a scrollable row, switching to a lazy row
// when there are many of them.
@Composable
private fun EntryCategoryRow(
    categories: List<TransactionCategoryOption>,
    modifier: Modifier,
    spacing: Dp,
    content: @Composable (TransactionCategoryOption) -> Unit
) {
    // Up to 12 categories are composed at once in a scrolling Row; 13 or more switch to a LazyRow
    // that composes only visible chips. When a list crosses that size the layout type changes, and
    // since each branch has its own scroll state, the scroll position resets.
    if (categories.size <= 12) {
        val scrollState = rememberScrollState()
        // Padding comes after horizontalScroll, so the 20dp margins scroll with the chips, like
        // the LazyRow's contentPadding in the other branch.
        Row(
            modifier = modifier
                .fillMaxWidth()
                .horizontalScroll(scrollState)
                .padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(spacing),
            verticalAlignment = Alignment.Top
        ) {
            categories.forEach { category ->
                key(category.id) {
                    content(category)
                }
            }
        }
    } else {
        LazyRow(
            modifier = modifier,
            contentPadding = PaddingValues(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(spacing)
        ) {
            items(
                categories,
                key = { category -> category.id }
            ) { category ->
                content(category)
            }
        }
    }
}

// One chip of the transaction category picker: a selectable column
// with a circular icon above a short label.
@Composable
private fun CategoryChip(
    option: TransactionCategoryOption,
    selected: Boolean,
    onClick: () -> Unit
) {
    // A fixed 56dp width means long names are cut to one line with an ellipsis instead of widening
    // the chip. Role.RadioButton, together with selectableGroup on the parent row, lets
    // accessibility services treat the chips as one choice group.
    Column(
        modifier = Modifier
            .width(56.dp)
            .contentSelectable(
                selected = selected,
                role = Role.RadioButton,
                onClick = onClick
            ),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Selection changes the fill and the border together, at 0.17 and 0.45 alpha of
        // ActionGold.
        Surface(
            modifier = Modifier.size(44.dp),
            shape = CircleShape,
            color = if (selected) ActionGold.copy(alpha = 0.17f) else MaterialTheme.colorScheme.surface,
            border = BorderStroke(
                0.8.dp,
                if (selected) ActionGold.copy(alpha = 0.45f) else MaterialTheme.colorScheme.outline.copy(alpha = 0.5f)
            )
        ) {
            Box(contentAlignment = Alignment.Center) {
                // The label below names the category, so the icon has no content description of
                // its own. Selected chips switch the tint to ActionGold in place of the category
                // colour.
                CategoryEntityIcon(
                    value = option.icon,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = if (selected) ActionGold else categoryColor(option.color),
                    customIconPath = option.customIconPath
                )
            }
        }
        // With font padding removed and line height trimmed, the 11sp label sits tight under the
        // 44dp circle, 2dp below it.
        Text(
            text = categoryDisplayName(option),
            color = if (selected) MaterialTheme.colorScheme.onBackground else MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            lineHeight = 14.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = LocalTextStyle.current.copy(
                platformStyle = PlatformTextStyle(includeFontPadding = false),
                lineHeightStyle = LineHeightStyle(
                    alignment = LineHeightStyle.Alignment.Center,
                    trim = LineHeightStyle.Trim.Both
                )
            )
        )
    }
}

// Horizontally scrolling row of field chips in the given order; fields that are not
// available in transfers are left out while a transfer is being entered.
@Composable
private fun FieldChips(
    state: TransactionEntryUiState,
    fieldOrder: List<TransactionFieldType>,
    onAccountTapped: () -> Unit,
    onCurrencyTapped: () -> Unit,
    onDateTapped: () -> Unit,
    onTagsTapped: () -> Unit,
    onImagesTapped: () -> Unit,
    onNoteTapped: () -> Unit,
    onExcludeBudgetTapped: () -> Unit,
    onExcludeTapped: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Chips follow fieldOrder, one per entry, so a repeated type shows twice and a type left
        // out of the list is not offered. During a transfer only types with availableInTransfer
        // pass the filter. TAGS can still drop out afterwards when showTagField is false.
        fieldOrder
            .filter { state.kind != TransactionEntryKind.TRANSFER || it.availableInTransfer }
            .forEach { field ->
                when (field) {
                    // Account, currency and date are always highlighted, whatever their value. The
                    // account label falls back to the empty-account string when nothing is
                    // selected.
                    TransactionFieldType.ACCOUNT -> FieldChip(
                        iconVector = Icons.Rounded.AccountBalanceWallet,
                        label = state.selectedAccount?.let { accountDisplayName(it) }
                            ?: stringResource(R.string.transaction_account_empty),
                        highlighted = true,
                        onClick = onAccountTapped,
                    )

                    // Shows the symbol and then the code, for example € EUR. Shared symbols such
                    // as $ are told apart by the code.
                    TransactionFieldType.CURRENCY -> FieldChip(
                        iconVector = Icons.Rounded.Payments,
                        label = "${currencySymbol(state.sourceCurrency.name)} ${state.sourceCurrency.name}",
                        highlighted = true,
                        onClick = onCurrencyTapped,
                    )

                    // Shows today, yesterday or a short month-and-day, using relativeDateLabel
                    // below.
                    TransactionFieldType.DATE -> FieldChip(
                        iconVector = Icons.Rounded.CalendarMonth,
                        label = relativeDateLabel(state.timestamp),
                        highlighted = true,
                        onClick = onDateTapped,
                    )

                    // Highlighted only when visible selected tags exist. The count uses
                    // visibleSelectedTagIds, the same set the tag picker receives.
                    TransactionFieldType.TAGS -> if (state.showTagField) {
                        FieldChip(
                            iconVector = Icons.Rounded.LocalOffer,
                            label = if (state.visibleSelectedTagIds.isEmpty()) {
                                stringResource(DesignSystemR.string.field_tags_label)
                            } else {
                                stringResource(
                                    R.string.transaction_tags_count,
                                    state.visibleSelectedTagIds.size,
                                )
                            },
                            highlighted = state.visibleSelectedTagIds.isNotEmpty(),
                            onClick = onTagsTapped,
                        )
                    }

                    TransactionFieldType.IMAGES -> {
                        val count = state.attachmentPaths.size
                        val imagesLabel = stringResource(R.string.transaction_images_label)
                        // When proQuota returns text, it follows the images label in place of any
                        // count. Otherwise zero images shows the plain label, and any other count
                        // uses the count format string. The chip is highlighted as soon as one
                        // image is attached.
                        val quota = proQuota(count, 1)
                        val label = if (quota != null) {
                            "$imagesLabel · $quota"
                        } else if (count == 0) {
                            imagesLabel
                        } else {
                            stringResource(R.string.transaction_images_count, count)
                        }
                        FieldChip(
                            iconVector = Icons.Rounded.CameraAlt,
                            label = label,
                            highlighted = count > 0,
                            onClick = onImagesTapped,
                        )
                    }

                    TransactionFieldType.NOTE -> FieldChip(
                        iconVector = Icons.Rounded.EditNote,
                        label = if (state.note.isBlank()) {
                            stringResource(DesignSystemR.string.field_note_label)
                        } else {
                            stringResource(R.string.transaction_note_added)
                        },
                        highlighted = state.note.isNotBlank(),
                        onClick = onNoteTapped,
                    )

                    TransactionFieldType.EXCLUDE_BUDGET -> FieldChip(
                        iconVector = Icons.Rounded.PieChart,
                        label = stringResource(
                            if (state.isExcludedFromBudget) {
                                R.string.transaction_exclude_budget_selected
                            } else {
                                R.string.transaction_exclude_budget
                            },
                        ),
                        highlighted = state.isExcludedFromBudget,
                        onClick = onExcludeBudgetTapped,
                    )

                    TransactionFieldType.EXCLUDE_STATISTICS -> FieldChip(
                        iconVector = Icons.Rounded.BarChart,
                        label = stringResource(
                            if (state.isExcludedFromStatistics) {
                                R.string.transaction_exclude_statistics_selected
                            } else {
                                R.string.transaction_exclude_statistics
                            },
                        ),
                        highlighted = state.isExcludedFromStatistics,
                        onClick = onExcludeTapped,
                    )
                }
            }
    }
}

@Composable
private fun FieldChip(
    iconVector: ImageVector,
    label: String,
    highlighted: Boolean,
    onClick: () -> Unit
) {
    val density = LocalDensity.current
    // Highlighted chips get a near-opaque surface, a gold icon and border, and semi-bold text; the
    // others stay faint. Inside EntryControls the height formula is at most about 35.4dp (12sp at
    // scale 1.3 is 15.6dp, times 1.5, plus 12dp), so these chips are 44dp tall there.
    ContentSurface(
        onClick = onClick,
        // At least 44dp tall, growing with the label's font scale
        modifier = Modifier.height(
            maxOf(44.dp, with(density) { 12.sp.toDp() } * 1.5f + 12.dp)
        ),
        shape = CircleShape,
        color = if (highlighted) MaterialTheme.colorScheme.surface.copy(alpha = 0.92f)
        else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.045f),
        border = BorderStroke(
            0.8.dp,
            if (highlighted) ActionGold.copy(alpha = 0.2f)
            else MaterialTheme.colorScheme.outline.copy(alpha = 0.5f)
        )
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 13.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Icon(
                iconVector,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = if (highlighted) ActionGold
                else MaterialTheme.colorScheme.onSurfaceVariant
            )
            Text(
                text = label,
                color = if (highlighted) MaterialTheme.colorScheme.onSurface
                else MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                maxLines = 1,
                fontWeight = if (highlighted) FontWeight.SemiBold else FontWeight.Medium
            )
        }
    }
}

@Composable
private fun TransferStage(
    state: TransactionEntryUiState,
    onSourceTapped: () -> Unit,
    onDestinationTapped: () -> Unit,
    onSourceCurrencyTapped: () -> Unit,
    onDestinationCurrencyTapped: () -> Unit,
    onSeparateAmountsChanged: (Boolean) -> Unit,
    onAmountFocusChanged: (TransactionAmountFocus) -> Unit,
    onEditAmount: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Resolved once and used both as the visible label and as the switch's content description.
    val separateAmountsLabel = stringResource(R.string.transaction_separate_amounts)
    // BoxWithConstraints measures after the 16dp and 8dp padding, and its scope is passed to
    // TransferStageContent, so layout choices use the space actually left for the stage.
    BoxWithConstraints(
        modifier = modifier
            .padding(
                horizontal = 16.dp,
                vertical = 8.dp
            )
    ) {
        TransferStageContent(
            state = state,
            onAmountFocus = onAmountFocusChanged,
            onSourceAccountClick = onSourceTapped,
            onDestinationAccountClick = onDestinationTapped,
            onSourceCurrencyClick = onSourceCurrencyTapped,
            onDestinationCurrencyClick = onDestinationCurrencyTapped,
            onAmountClick = onEditAmount,
            separateAmountsLabel = separateAmountsLabel,
            onSeparateAmountsChange = onSeparateAmountsChanged,
            boxScope = this
        )
    }
}

// Content of the transfer stage: the separate-amounts switch, the source and destination
// account cards and the amount entry.
@Composable
private fun TransferStageContent(state: TransactionEntryUiState, onAmountFocus: (TransactionAmountFocus) -> Unit, onSourceAccountClick: () -> Unit, onDestinationAccountClick: () -> Unit, onSourceCurrencyClick: () -> Unit, onDestinationCurrencyClick: () -> Unit, onAmountClick: () -> Unit, separateAmountsLabel: String, onSeparateAmountsChange: (Boolean) -> Unit, boxScope: BoxWithConstraintsScope) {
    val sourceText = stringResource(R.string.transaction_account_empty)
    val destinationText = stringResource(R.string.transaction_destination_account_label)
    // Short screens place both account cards side by side in one row.
    val stacked = boxScope.maxHeight < EntryLayoutTokens.verticalTransferMinimumHeight
    // Example: 360dp wide gives (360 - 44) / 2 = 158dp. 200dp gives 78dp, raised to 96dp, and
    // 400dp gives 178dp, capped at 160dp. Tall stages use a fixed 200dp card.
    val cardWidth = if (stacked) {
        ((boxScope.maxWidth - 44.dp) / 2).coerceIn(96.dp, 160.dp)
    } else {
        200.dp
    }
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = separateAmountsLabel,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
            )
            // The label Text is a separate node, so the switch gets the same words as its own
            // content description.
            Switch(
                checked = state.enableSeparateAmounts,
                onCheckedChange = onSeparateAmountsChange,
                modifier = Modifier.semantics { contentDescription = separateAmountsLabel },
            )
        }
        // With separate amounts, each side gets a full row with its own amount, currency and focus
        // border, and the two rows split the height through weight. The single-amount layout below
        // shows amountInput with only the source currency.
        if (state.enableSeparateAmounts) {
            // Tapping an amount first reports focus for that side and then opens the native
            // editor, whose initial text comes from activeAmountInput.
            SeparateTransferRow(
                account = state.selectedAccount,
                amount = state.sourceAmountInput,
                currency = state.sourceCurrency,
                focused = state.amountFocus == TransactionAmountFocus.SOURCE,
                placeholder = sourceText,
                onAccountTapped = onSourceAccountClick,
                onCurrencyTapped = onSourceCurrencyClick,
                onFocus = { onAmountFocus(TransactionAmountFocus.SOURCE) },
                onEditAmount = { onAmountFocus(TransactionAmountFocus.SOURCE); onAmountClick() },
                modifier = Modifier.weight(1f).testTag("transfer_source"),
            )
            // A small down arrow between the rows shows money going from source to destination.
            Icon(Icons.Rounded.ArrowDownward, null, Modifier.padding(vertical = 2.dp).size(17.dp), MaterialTheme.colorScheme.onSurfaceVariant)
            SeparateTransferRow(
                account = state.selectedDestinationAccount,
                amount = state.targetAmountInput,
                currency = state.destinationCurrency,
                focused = state.amountFocus == TransactionAmountFocus.TARGET,
                placeholder = destinationText,
                onAccountTapped = onDestinationAccountClick,
                onCurrencyTapped = onDestinationCurrencyClick,
                onFocus = { onAmountFocus(TransactionAmountFocus.TARGET) },
                onEditAmount = { onAmountFocus(TransactionAmountFocus.TARGET); onAmountClick() },
                modifier = Modifier.weight(1f).testTag("transfer_destination"),
            )
        } else {
            // On short stages both account cards share one row at cardWidth, and the amount row
            // below takes the rest of the height.
            if (stacked) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    AccountCard(state.selectedAccount, sourceText, onSourceAccountClick, cardWidth)
                    // Rotated by -90 degrees, the down arrow points sideways between the
                    // side-by-side cards.
                    Icon(Icons.Rounded.ArrowDownward, null, Modifier.size(17.dp).rotate(-90f), MaterialTheme.colorScheme.onSurfaceVariant)
                    AccountCard(state.selectedDestinationAccount, destinationText, onDestinationAccountClick, cardWidth)
                }
            } else {
                // Tall layout: the source card at the default 200dp, then the amount row with a
                // down arrow, then the destination card, all centred.
                AccountCard(state.selectedAccount, sourceText, onSourceAccountClick)
            }
            Row(
                modifier = Modifier.fillMaxWidth().weight(1f).padding(vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (!stacked) {
                    Icon(Icons.Rounded.ArrowDownward, null, Modifier.size(17.dp), MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // The amount may wrap to three lines and shrink to 12.dp converted to sp.
                // Converting from dp keeps that floor at 12dp on screen whatever the font scale.
                FinanceAmount(
                    text = formatEntryAmount(state.amountInput),
                    modifier = Modifier.weight(1f).fillMaxHeight().testTag("amount_input")
                        .contentClickable(role = Role.Button, onClick = onAmountClick),
                    color = ActionGold,
                    fontSize = 22.sp,
                    maxLines = 3,
                    minFontSize = LocalDensity.current.run { 12.dp.toSp() },
                )
                // Only the source currency is shown here; the destination currency can be picked
                // only while separate amounts are on.
                CurrencyPill(state.sourceCurrency.name, onSourceCurrencyClick)
            }
            if (!stacked) {
                AccountCard(state.selectedDestinationAccount, destinationText, onDestinationAccountClick)
            }
        }
    }
}

// Transfer row: a boxed card with the account card on the left and the
// amount field with its currency pill on the right.
@Composable
private fun SeparateTransferRow(
    account: TransactionAccountOption?,
    amount: String,
    currency: CurrencyCode,
    focused: Boolean,
    placeholder: String,
    onAccountTapped: () -> Unit,
    onCurrencyTapped: () -> Unit,
    onFocus: () -> Unit,
    onEditAmount: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // maxHeight is this row's share of the stage from weight(1f), and it sizes the account card.
    BoxWithConstraints(
        modifier = modifier.fillMaxWidth(),
    ) {
        // 16dp matches the 8dp vertical padding above and below the inner row, so innerFillHeight
        // is the row's usable height, never less than 44dp.
        val reservedInnerHeight = 16.dp
        // 帳戶卡高度依容器內部高度放大，上限 150dp
        val innerFillHeight = (maxHeight - reservedInnerHeight).coerceAtLeast(44.dp)
        // Example: a maxHeight of 80dp leaves 64dp, scaled to about 101.6dp. 120dp leaves 104dp,
        // which scales to about 165dp and is capped at 150dp. 40dp leaves 24dp, raised to 44dp,
        // giving about 69.8dp. The result is passed as the account card's width.
        val accountCardHeight = (innerFillHeight * 1.5873016f).coerceAtMost(150.dp)

        val shape = RoundedCornerShape(16.dp)
        val fillColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.045f)
        // The focused side gets a thicker, mostly opaque gold border; the other keeps the faint
        // outline.
        val borderWidth = if (focused) 1.1.dp else 0.8.dp
        val borderColor = if (focused) 
            ActionGold.copy(alpha = 0.72f)
        else 
            MaterialTheme.colorScheme.outline.copy(alpha = 0.45f)

        // 使用 ContentSurface 作為主容器
        ContentSurface(
            onClick = onFocus,
            modifier = Modifier.fillMaxSize(),
            shape = shape,
            color = fillColor,
            border = BorderStroke(borderWidth, borderColor),
        ) {
            // Taps on the card's background report focus. The account card, the amount and the
            // currency pill are clickable on their own and handle their own taps.
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Left: Account Card
                AccountCard(
                    account = account,
                    placeholder = placeholder,
                    onClick = onAccountTapped,
                    width = accountCardHeight,
                )

                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.End,
                ) {
                    // Top Right: Transfer Amount
                    val formattedAmount = formatEntryAmount(amount)
                    // End-aligned, with the same three-line, 12dp-minimum shrink rule as the
                    // single-amount layout. The focused side is drawn in gold.
                    FinanceAmount(
                        text = formattedAmount,
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .contentClickable(role = Role.Button, onClick = onEditAmount),
                        color = if (focused) ActionGold else MaterialTheme.colorScheme.onBackground,
                        fontSize = 22.sp,
                        textAlign = TextAlign.End,
                        maxLines = 3,
                        minFontSize = with(LocalDensity.current) { 12.dp.toSp() },
                    )

                    // Bottom Right: Currency Pill
                    CurrencyPill(
                        code = currency.name,
                        onClick = onCurrencyTapped,
                    )
                }
            }
        }
    }
}

// This part of TransactionEntryScreen.kt holds the account-related composables:
// a currency pill, an account card that falls back to a placeholder, and the
// placeholder card itself. It uses these members declared in other parts:
//   private fun categoryColor(value: String): Color
//   private fun currencySymbol(code: String): String
@Composable
private fun CurrencyPill(
    code: String,
    onClick: () -> Unit,
) {
    // A fixed 44dp height gives a usable touch target. The label is symbol, code and a
    // down-chevron character, for example € EUR⌄. For codes currencySymbol cannot resolve the
    // symbol is the code itself, as in XYZ XYZ⌄.
    ContentSurface(
        onClick = onClick,
        modifier = Modifier.height(44.dp),
        shape = CircleShape,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(0.8.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.5f)),
    ) {
        Text(
            "${currencySymbol(code)} $code⌄",
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

@Composable
private fun AccountCard(
    account: TransactionAccountOption?,
    placeholder: String,
    onClick: () -> Unit,
    width: androidx.compose.ui.unit.Dp = 200.dp,
) {
    // A missing account shows the dashed placeholder at the same width, with a height worked out
    // from it: 200dp wide gives about 126dp tall (200 / 1.5873016), and 150dp gives about 94.5dp.
    if (account == null) {
        PlaceholderAccountCard(placeholder, onClick, width = width, height = width / 1.5873016f)
        return
    }
    val tint = categoryColor(account.color)
    // A blank icon becomes "creditcard" when the type is exactly "credit" and "creditcard.fill"
    // otherwise. The tint uses the same parser as the categories, so an unreadable colour falls
    // back to the same default.
    SpatialWalletCard(
        name = account.name,
        balance = formatFieldAccountBalance(account),
        lastFourDigits = account.lastFourDigits,
        icon = account.icon.ifBlank { if (account.type == "credit") "creditcard" else "creditcard.fill" },
        tint    = tint,
        coverPath = account.cardCoverImagePath,
        customIconPath = account.customIconPath,
        modifier = Modifier
            .width(width)
            .contentClickable(role = Role.Button, onClick = onClick),
    )
}

@Composable
private fun PlaceholderAccountCard(
    text: String,
    onClick: () -> Unit,
    width: androidx.compose.ui.unit.Dp,
    height: androidx.compose.ui.unit.Dp,
) {
    // Example: 128dp wide gets a 13dp corner and 200dp gets 17dp. The dashed outline uses the same
    // radius, so it follows the surface's shape.
    val cardRadius = if (width <= 150.dp) 13.dp else 17.dp
    val shape = RoundedCornerShape(cardRadius)
    ContentSurface(
        onClick = onClick,
        modifier = Modifier
            .width(width)
            .height(height)
            .drawBehind {
                // Drawn behind the content as a 1dp translucent white stroke with 5dp dashes and
                // 4dp gaps.
                drawRoundRect(
                    color = Color.White.copy(alpha = 0.27f),
                    cornerRadius = CornerRadius(cardRadius.toPx()),
                    style = Stroke(
                        width = 1.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(
                            floatArrayOf(5.dp.toPx(), 4.dp.toPx()),
                        ),
                    ),
                )
            },
        shape = shape,
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.045f),
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Text(
                "+",
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                fontSize = 28.sp,
                fontWeight = FontWeight.Light,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

/**
 * Every key, Save included, is disabled while isSaving. canSave only changes the Save key's
 * colours, so onSave can still fire when canSave is false and the caller decides what follows.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun AmountKeypad(
    canSave: Boolean,
    isSaving: Boolean,
    onDigit: (String) -> Unit,
    onOperator: (Char) -> Unit,
    onBackspace: () -> Unit,
    onClear: () -> Unit,
    onEquals: () -> Unit,
    onSave: () -> Unit,
    modifier: Modifier = Modifier
) {
    val view: View = LocalView.current
    // fontScale here is the value already capped by EntryControls, so compact mode applies only at
    // system scales of 1.0 or less. Above that, every row sizes to its content.
    val compactKeypad = LocalDensity.current.fontScale <= 1f
    // Calculator layout, row by row:
    //   7 8 9 ⌫
    //   4 5 6 ＋
    //   1 2 3 －
    //   . 0 ＝ Save
    val rows = listOf(
        listOf("7", "8", "9", "⌫"),
        listOf("4", "5", "6", "＋"),
        listOf("1", "2", "3", "－"),
        listOf(".", "0", "＝", "Save")
    )

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(EntryLayoutTokens.keypadRowSpacing),
        horizontalAlignment = Alignment.Start
    ) {
        rows.forEachIndexed { rowIndex, row ->
            // Without enlarged fonts every row but the last gets a fixed height.
            val rowModifier = if (compactKeypad && rowIndex < rows.lastIndex) {
                Modifier.height(EntryLayoutTokens.keypadMinimumHeight)
            } else {
                // IntrinsicSize.Min makes the row as tall as its tallest key's minimum intrinsic
                // height, and fillMaxHeight stretches each key to match. The last row always sizes
                // this way.
                Modifier.height(IntrinsicSize.Min)
            }
            Row(
                modifier = rowModifier,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each key string is both its label and its command. The full-width ＋ and － become
                // the ASCII operators '+' and '-', "Save" submits, ⌫ deletes and clears on long
                // press, and any other string, a digit or '.', goes to onDigit unchanged. "Save"
                // also picks the save_transaction test tag and is shown with a localized label.
                row.forEach { key ->
                    val isSave = key == "Save"
                    // Digit keys are those starting with a digit, plus the decimal point; they get
                    // the faint fill and 22sp text. ⌫, ＋, － and ＝ get the surface fill and 18sp
                    // text.
                    val isDigitKey = key.firstOrNull()?.isDigit() == true || key == "."
                    val filledKeyShape = KeyShape
                    // Modifier order matters: clip comes before background and clickable, so the
                    // fill and ripple stay inside the rounded key. The 8dp padding comes after
                    // combinedClickable, so the whole key, padding included, can be tapped. Every
                    // press gives KEYBOARD_TAP haptic feedback before the command runs.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = EntryLayoutTokens.keypadMinimumHeight)
                            .fillMaxHeight()
                            .testTag(if (isSave) "save_transaction" else "transaction_key_$key")
                            .clip(filledKeyShape)
                            .background(
                                when {
                                    // Save's base fill is transparent because its gradient and
                                    // border are added by the then() block below.
                                    isSave -> Color.Transparent
                                    isDigitKey -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.045f)
                                    else -> MaterialTheme.colorScheme.surface.copy(alpha = 0.9f)
                                }
                            )
                            .then(
                                if (isSave) Modifier
                                    .background(
                                        Brush.linearGradient(
                                            colors = if (canSave || isSaving) {
                                                // The gradient stays while isSaving even if canSave
                                                // has turned false, so the key does not fade during
                                                // a save. Otherwise both stops are the same faint
                                                // colour, which draws a flat fill.
                                                listOf(MonauraActionColors.start, MonauraActionColors.end)
                                            } else {
                                                List(2) { MaterialTheme.colorScheme.onSurface.copy(alpha = 0.045f) }
                                            }
                                        ),
                                        filledKeyShape
                                    )
                                    .border(
                                        width = 0.8.dp,
                                        color = if (canSave || isSaving) Color.White.copy(alpha = 0.12f) else MaterialTheme.colorScheme.outlineVariant,
                                        shape = filledKeyShape
                                    )
                                else Modifier
                            )
                            .combinedClickable(
                                enabled = !isSaving,
                                role = Role.Button,
                                onClick = {
                                    view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                                    when (key) {
                                        "⌫" -> onBackspace()
                                        "＋" -> onOperator('+')
                                        "－" -> onOperator('-')
                                        "＝" -> onEquals()
                                        "Save" -> onSave()
                                        else -> onDigit(key)
                                    }
                                },
                                onLongClick = if (key == "⌫") onClear else null
                            )
                            .padding(horizontal = 0.dp, vertical = 8.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // During a save the Save key shows a white spinner in place of its label,
                        // while the other keys keep their labels but are disabled.
                        if (isSave && isSaving) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(22.dp),
                                color = Color.White,
                                strokeWidth = 2.dp
                            )
                        } else {
                            // The Save label is white only when canSave; ＝ is the one key drawn in
                            // gold, and operators use a dimmed onSurface.
                            Text(
                                text = if (isSave) stringResource(R.string.transaction_save) else key,
                                color = when {
                                    isSave && canSave -> Color.White
                                    isSave -> MaterialTheme.colorScheme.onSurfaceVariant
                                    key == "＝" -> ActionGold
                                    isDigitKey -> MaterialTheme.colorScheme.onSurface
                                    else -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.72f)
                                },
                                fontSize = if (isDigitKey) 22.sp else 18.sp,
                                fontWeight = if (isSave) FontWeight.SemiBold else FontWeight.Medium
                            )
                        }
                    }
                }
            }
        }
    }
}

// Handles a keypad key: operator and control keys get their own callbacks, anything else is a digit.
private fun AmountKeypadPress(
  view: View,
  onBackspace: () -> Unit,
  onOperator: (Char) -> Unit,
  onEquals: () -> Unit,
  onSave: () -> Unit,
  onDigit: (String) -> Unit,
  key: String,
) {
  // Save gets CONTEXT_CLICK feedback and every other key gets KEYBOARD_TAP, unlike the handler
  // inside AmountKeypad, which uses KEYBOARD_TAP for all keys.
  view.performHapticFeedback(
    when (key) {
      "Save" -> HapticFeedbackConstants.CONTEXT_CLICK
      else -> HapticFeedbackConstants.KEYBOARD_TAP
    },
  )
  when (key) {
    "⌫" -> onBackspace()
    "＋" -> onOperator('+')
    "－" -> onOperator('-')
    "＝" -> onEquals()
    "Save" -> onSave()
    else -> onDigit(key)
  }
}

/**
 * The same press handling with the key as the first parameter; it forwards unchanged to
 * AmountKeypadPress.
 */
private fun onAmountKeyClick(
  key: String,
  view: View,
  onBackspace: () -> Unit,
  onOperator: (Char) -> Unit,
  onEquals: () -> Unit,
  onSave: () -> Unit,
  onDigit: (String) -> Unit,
) {
  AmountKeypadPress(view, onBackspace, onOperator, onEquals, onSave, onDigit, key)
}

/**
 * Only the three tag errors produce text, so the tag sheet never shows attachment, save or load
 * errors. Its strings match errorMessage for the same cases.
 */
@Composable
private fun tagErrorMessage(
  error: TransactionEntryError?,
): String? {
  val message = when (error) {
    TransactionEntryError.TAG_INVALID_NAME -> stringResource(R.string.transaction_tags_error_name)
    TransactionEntryError.TAG_DUPLICATE -> stringResource(R.string.transaction_tags_error_duplicate)
    TransactionEntryError.TAG_CREATE_FAILED -> stringResource(R.string.transaction_tags_error_create)
    else -> null
  }
  return message
}

/**
 * A full-screen fallback with its own safe-drawing padding, since it replaces the column that
 * normally applies it. The retry button puts onPrimary text on ActionGold, which is the theme's
 * primary colour.
 */
@Composable
private fun ErrorState(
  onRetry: () -> Unit,
) {
  Column(
    modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(20.dp),
    verticalArrangement = Arrangement.Center,
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    Text(
      text = stringResource(R.string.transaction_error_load),
      color = MaterialTheme.colorScheme.onBackground,
      textAlign = TextAlign.Center,
    )
    Spacer(modifier = Modifier.height(16.dp))
    Surface(
      onClick = onRetry,
      shape = ControlShape,
      color = ActionGold,
    ) {
      Text(
        text = stringResource(R.string.transaction_retry),
        color = MaterialTheme.colorScheme.onPrimary,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
      )
    }
  }
}

@Composable
@NonRestartableComposable
private fun errorMessage(
  error: TransactionEntryError,
): String = when (error) {
  TransactionEntryError.LOAD_FAILED -> stringResource(R.string.transaction_error_load)
  TransactionEntryError.INVALID_AMOUNT -> stringResource(R.string.transaction_error_amount)
  TransactionEntryError.UNRESOLVED_EXPRESSION -> stringResource(R.string.transaction_error_expression)
  TransactionEntryError.MISSING_ACCOUNT -> stringResource(R.string.transaction_error_account)
  TransactionEntryError.MISSING_DESTINATION -> stringResource(R.string.transaction_error_destination_account)
  TransactionEntryError.MISSING_CATEGORY -> stringResource(R.string.transaction_error_category)
  TransactionEntryError.MISSING_EXCHANGE_RATE -> stringResource(R.string.transaction_error_exchange_rate)
  TransactionEntryError.ATTACHMENT_LIMIT -> stringResource(R.string.transaction_images_error_limit)
  TransactionEntryError.ATTACHMENT_IMPORT_FAILED -> stringResource(R.string.transaction_images_error_import)
  TransactionEntryError.TAG_INVALID_NAME -> stringResource(R.string.transaction_tags_error_name)
  TransactionEntryError.TAG_DUPLICATE -> stringResource(R.string.transaction_tags_error_duplicate)
  TransactionEntryError.TAG_CREATE_FAILED -> stringResource(R.string.transaction_tags_error_create)
  TransactionEntryError.PRO_REQUIRED,
  TransactionEntryError.SAVE_FAILED,
  -> stringResource(R.string.transaction_error_save)
}

/**
 * Covers all three kinds with no else, and gives the tab labels in TransactionTypeBar.
 */
@Composable
@NonRestartableComposable
private fun transactionKindLabel(
  kind: TransactionEntryKind,
): String = when (kind) {
  TransactionEntryKind.EXPENSE -> stringResource(R.string.transaction_kind_expense)
  TransactionEntryKind.INCOME -> stringResource(R.string.transaction_kind_income)
  TransactionEntryKind.TRANSFER -> stringResource(R.string.transaction_kind_transfer)
}

/**
 * Gives the source account picker's title, which names the account's role for the current kind.
 */
@Composable
@NonRestartableComposable
private fun accountSheetTitle(
  kind: TransactionEntryKind,
): String = when (kind) {
  TransactionEntryKind.EXPENSE -> stringResource(R.string.transaction_expense_account_label)
  TransactionEntryKind.INCOME -> stringResource(R.string.transaction_income_account_label)
  TransactionEntryKind.TRANSFER -> stringResource(R.string.transaction_source_account_label)
}

/**
 * Built-in categories are recognised by systemIdentifier and shown in the current language. User
 * categories, and any identifier not listed, show their stored name. "other_income" and "other"
 * share one label, and matching is exact and case-sensitive.
 */
@Composable
private fun categoryDisplayName(option: TransactionCategoryOption): String {
    return when (option.systemIdentifier) {
        "food" -> stringResource(R.string.transaction_category_food)
        "transport" -> stringResource(R.string.transaction_category_transport)
        "shopping" -> stringResource(R.string.transaction_category_shopping)
        "housing" -> stringResource(R.string.transaction_category_housing)
        "entertainment" -> stringResource(R.string.transaction_category_entertainment)
        "healthcare" -> stringResource(R.string.transaction_category_healthcare)
        "breakfast" -> stringResource(R.string.transaction_category_breakfast)
        "lunch" -> stringResource(R.string.transaction_category_lunch)
        "dinner" -> stringResource(R.string.transaction_category_dinner)
        "snacks" -> stringResource(R.string.transaction_category_snacks)
        "salary" -> stringResource(R.string.transaction_category_salary)
        "bonus" -> stringResource(R.string.transaction_category_bonus)
        "investment" -> stringResource(R.string.transaction_category_investment)
        "other_income", "other" -> stringResource(R.string.transaction_category_other)
        "education" -> stringResource(R.string.transaction_category_education)
        else -> option.name
    }
}

// Falls back to a neutral grey when the stored color string can't be parsed.
private fun categoryColor(value: String): Color {
    // parseColor throws IllegalArgumentException for strings it cannot read, and runCatching turns
    // any throw into null. Accepted forms include "#RRGGBB", "#AARRGGBB" and a few colour names.
    val parsed = runCatching { android.graphics.Color.parseColor(value) }.getOrNull()
    return parsed?.let { Color(it) } ?: Color(0xFFA8A8B0)
}

@Composable
private fun accountDisplayName(option: TransactionAccountOption): String {
    // Only the exact names "Cash" and "Savings" get localized labels. Any other name, including
    // "cash" in lower case, shows as stored.
    return when (option.name) {
        "Cash" -> stringResource(R.string.transaction_account_cash)
        "Savings" -> stringResource(R.string.transaction_account_savings)
        else -> option.name
    }
}

@Composable
private fun relativeDateLabel(instant: Instant): String {
    // The device's default zone is used both for the transaction and for today's date, and the
    // label is worked out on each composition. Example: an instant from yesterday evening gets the
    // yesterday string, while one from two days ago gets a month and day such as Mar 3 in English,
    // with no year even for earlier years.
    val zone = ZoneId.systemDefault()
    val date = instant.atZone(zone).toLocalDate()
    val today = LocalDate.now(zone)
    return when (date) {
        today -> stringResource(com.pridavio.monaura.core.designsystem.R.string.field_date_today)
        today.minusDays(1) -> stringResource(com.pridavio.monaura.core.designsystem.R.string.field_date_yesterday)
        else -> date.format(DateTimeFormatter.ofPattern("MMM d", Locale.getDefault()))
    }
}

/**
 * Common codes get fixed symbols. Other codes ask java.util.Currency, whose symbol depends on the
 * default locale and may be the code itself. An unknown code makes getInstance throw, and the code
 * is returned. Several codes share "$" or "¥", and callers print the code beside the symbol, which
 * tells them apart.
 */
internal fun currencySymbol(code: String): String = when (code) {
    "USD" -> "$"
    "HKD" -> "$"
    "MOP" -> "$"
    "SGD" -> "$"
    "CNY" -> "¥"
    "JPY" -> "¥"
    "EUR" -> "€"
    "GBP" -> "£"
    "KRW" -> "₩"
    "INR" -> "₹"
    "THB" -> "฿"
    "TWD" -> "$"
    "AUD" -> "$"
    "CAD" -> "$"
    else -> runCatching { Currency.getInstance(code).symbol }.getOrDefault(code)
}

/**
 * Joins the account name and its formatted balance with " · ". Unlike the account chip's label, it
 * does not localize the built-in Cash and Savings names.
 */
private fun accountLabel(account: TransactionAccountOption): String {
    return "${account.name} · ${formatFieldAccountBalance(account)}"
}
