package com.pridavio.monaura.feature.transaction

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.pridavio.monaura.core.designsystem.MonauraDeferredProgress
import com.pridavio.monaura.core.designsystem.LocalProUi
import com.pridavio.monaura.core.designsystem.TransactionMediaStore
import com.pridavio.monaura.core.designsystem.fields.AccountPickerSheet
import com.pridavio.monaura.core.designsystem.fields.CurrencyPickerSheet
import com.pridavio.monaura.core.designsystem.fields.DateTimePickerSheet
import com.pridavio.monaura.core.designsystem.fields.ImagesSheet
import com.pridavio.monaura.core.designsystem.fields.NoteEditorSheet
import com.pridavio.monaura.core.designsystem.fields.TagPickerSheet
import com.pridavio.monaura.core.domain.CustomCurrencyRepository
import com.pridavio.monaura.core.domain.EntryCashEffect
import com.pridavio.monaura.core.domain.TransactionFieldType
import com.pridavio.monaura.core.model.CurrencyCode
import com.pridavio.monaura.feature.settings.TagEditorScreen
import java.time.Instant

@Composable
fun TransactionEntryScreen(
    state: TransactionEntryUiState,
    customCurrencyRepository: CustomCurrencyRepository,
    mediaStore: TransactionMediaStore,
    fieldOrder: List<TransactionFieldType> = TransactionFieldType.DefaultOrder,
    cashEffect: EntryCashEffect = EntryCashEffect.DefaultEffect,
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
    // Sheet and keyboard visibility survive recreation through rememberSaveable. All other state
    // comes from `state` and flows back only through the callbacks.
    var sheet by rememberSaveable { mutableStateOf<EntrySheet?>(null) }
    var amountKeyboard by rememberSaveable { mutableStateOf(false) }
    // The native editor is suppressed while protected. Submitting a value also closes it, so it
    // never stays open over a stale amount.
    if (amountKeyboard && !protected) NativeAmountEditor(
        text = state.activeAmountInput,
        onValueChanged = { onAmountChanged(it); amountKeyboard = false },
        onDismiss = { amountKeyboard = false }
    )
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
    ) {
        AmbientBackground()
        // A load failure replaces the editor only when there are no accounts to pick from. With
        // accounts present, the editor stays usable and the failure goes to the dialog below.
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
                // zIndex 2 draws the toolbar above the later siblings in this column.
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
                // Transfers swap the coin stage and category strip for the amount stage. That
                // stage takes weight(1f) so it fills the height left between the controls and the
                // keypad.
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
                        CoinStage(
                            amount = state.amountInput,
                            onAmountRequested = { amountKeyboard = true },
                            currencyCode = state.sourceCurrency.name,
                            customCurrencyRepository = customCurrencyRepository,
                            cashEffect = cashEffect,
                            cashEffectSound = cashEffectSound,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(max = if (cashEffect == EntryCashEffect.BANKNOTE_STACK) EntryLayoutTokens.FallingStageMaximumHeight else EntryLayoutTokens.ClassicStageMaximumHeight)
                                .fillMaxHeight()
                        )
                    }
                    EntryControls {
                        CategoryStrip(
                            categories = state.categories,
                            selectedId = state.selectedCategoryId,
                            onSelected = onCategorySelected,
                            onManage = onManageCategories,
                            modifier = Modifier
                                .padding(bottom = 6.dp)
                                .testTag("transaction_categories")
                        )
                    }
                }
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
                    AmountKeypad(
                        canSubmit = state.canSubmit,
                        isSaving = state.isSaving,
                        onDigit = onDigit,
                        onOperator = onOperator,
                        onBackspace = onBackspace,
                        onClear = onClear,
                        onEquals = onEquals,
                        onSubmit = onSubmit,
                        modifier = Modifier.padding(start = 12.dp, end = 12.dp, bottom = 16.dp)
                    )
                }
            }
        }
        // The progress indicator overlays the editor rather than replacing it. It sits 58dp below
        // the safe drawing inset.
        if (state.isLoading) MonauraDeferredProgress(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .safeDrawingPadding()
                .padding(top = 58.dp), size = 18.dp
        )
    }

    val ui = LocalProUi.current
    LaunchedEffect(
        state.error,
        protected
    ) {
        // When a pro UI exists, PRO_REQUIRED is cleared first and the pro UI opens instead of a
        // dialog. Keying on protected re-runs this once protection ends.
        if (state.error == TransactionEntryError.PRO_REQUIRED && !protected && ui != null) {
            onDismissError(); ui.open()
        }
    }

    // The dialog is skipped while protected or while any sheet is open, since the tag and image
    // sheets show their own errors. PRO_REQUIRED appears here only when no pro UI is provided.
    // LOAD_FAILED appears only when accounts exist; otherwise ErrorState already covers it.
    if (!protected && sheet == null && state.error != null && (state.error != TransactionEntryError.PRO_REQUIRED || ui == null) && (state.error != TransactionEntryError.LOAD_FAILED || state.accounts.isNotEmpty())) {
        AlertDialog(
            onDismissRequest = onDismissError,
            confirmButton = { TextButton(onClick = onDismissError) { Text(stringResource(android.R.string.ok)) } },
            title = { Text(stringResource(R.string.transaction_error_title)) },
            text = { Text(errorMessage(state.error)) })
    }
    // While protected, only the images sheet may stay open.
    when (if (protected && sheet != EntrySheet.IMAGES) null else sheet) {
        // Protection only hides the sheet and leaves `sheet` set, so the same sheet reappears when
        // protected becomes false.
        null -> Unit

        // The title depends on the entry kind, and picking an account closes the sheet.
        EntrySheet.ACCOUNT -> AccountPickerSheet(
            title = accountSheetTitle(state.kind),
            accounts = state.accounts,
            selectedId = state.selectedAccountId,
            onSelected = { onAccountSelected(it.id); sheet = null },
            onDismiss = { sheet = null })

        EntrySheet.DESTINATION_ACCOUNT -> AccountPickerSheet(
            title = stringResource(R.string.transaction_destination_account_label),
            accounts = state.destinationAccounts,
            selectedId = state.selectedDestinationAccountId,
            onSelected = { onDestinationAccountSelected(it.id); sheet = null },
            onDismiss = { sheet = null })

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

        // Each edit is forwarded as it happens, and the sheet closes only on dismiss.
        EntrySheet.NOTE -> NoteEditorSheet(
            note = state.note,
            onNoteChanged = onNoteChanged,
            onDismiss = { sheet = null })

        // Unlike the account and currency pickers, choosing a date does not close the sheet; only
        // onDismiss does.
        EntrySheet.DATE -> DateTimePickerSheet(
            initialValue = state.timestamp,
            onSelected = onDateSelected,
            onDismiss = { sheet = null })

        EntrySheet.TAGS -> TagPickerSheet(
            tags = state.tags,
            selectedIds = state.visibleSelectedTagIds,
            isCreating = state.isCreatingTag,
            errorMessage = tagErrorMessage(state.error),
            onCreate = onCreateTag,
            createEditor = { initialName, error, onSave, onCancelEditor ->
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
            onConfirm = { onTagsSelected(it); sheet = null },
            onDismiss = { sheet = null })

        // The nine-image cap is enforced by the sheet and reported through IMAGE_LIMIT. Dismiss
        // reports false and confirm reports true to onFinishAttachments. Errors are not cleared by
        // the sheet while protected.
        EntrySheet.IMAGES -> ImagesSheet(
            paths = state.attachmentPaths,
            maximumCount = 9,
            mediaStore = mediaStore,
            isImporting = state.isImportingAttachments,
            errorMessage = when (state.error) {
                // Image errors are rendered inside the sheet because the dialog is suppressed
                // while a sheet is open.
                TransactionEntryError.IMAGE_LIMIT -> stringResource(R.string.transaction_images_error_limit)
                TransactionEntryError.IMPORT_FAILED -> stringResource(R.string.transaction_images_error_import)
                else -> null
            },
            onSelected = onAttachmentsSelected,
            onRemove = onAttachmentRemoved,
            onAmountError = onAttachmentError,
            onDismiss = { onFinishAttachments(false); sheet = null },
            onConfirm = { onFinishAttachments(true); sheet = null },
            clearError = !protected
        )
    }
}
