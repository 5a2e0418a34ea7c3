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

internal val ActionGold @Composable get() = MaterialTheme.colorScheme.primary
private val ControlShape = RoundedCornerShape(14.dp)
private val KeyShape = RoundedCornerShape(14.dp)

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
    // model's initial state, and bindState keeps writing the latest state back into it.
    val draftCheckpoint = rememberSaveable(saver = TransactionDraftCheckpoint.Saver) {
        TransactionDraftCheckpoint()
    }
    // The key combines the edited id, copy flag, preferred account and create id, so each distinct
    // entry gets its own view model instance. A view model passed in directly skips the factory
    // and this key.
    val entryModel = viewModel ?: viewModel<TransactionEntryViewModel>(
        key = "transaction-entry-${initialTransactionId.orEmpty()}-$copySource-${preferredAccountId.orEmpty()}-${createId.orEmpty()}",
        factory = TransactionEntryViewModel.factory(
            repository = repository,
            attachmentImporter = TransactionAttachmentImporter(mediaStore::prepare),
            attachmentDiscarder = mediaStore::discard,
            initialTransactionId = initialTransactionId,
            copySource = copySource,
            preferredAccountId = preferredAccountId,
            initialState = draftCheckpoint.bundle,
            initialExpenseOptions = initialExpenseOptions,
            createId = createId,
            inputPending = inputPending || prefill != null,
        ),
    )
    // A prefill replaces the pending flag. The view model starts as pending whenever a prefill
    // exists, so applyPrefill is what settles it. This effect reruns if either input changes.
    LaunchedEffect(prefill, inputPending) {
        if (prefill != null) {
            entryModel.applyPrefill(prefill)
        } else {
            entryModel.setInputPending(inputPending)
        }
    }
    val uiState = entryModel.uiState.collectAsStateWithLifecycle()
    // Reads only isSaving, so anything keyed on it changes only when saving starts or ends.
    val latestSaving by remember(uiState) { derivedStateOf { uiState.value.isSaving } }
    // Starts equal to the incoming key and is saved, so the first composition and recreation never
    // trigger a refresh. Only a key that differs from the last applied one reloads the taxonomy.
    var appliedCategoryRefreshKey by rememberSaveable { mutableIntStateOf(categoryRefreshKey) }
    LaunchedEffect(categoryRefreshKey) {
        if (categoryRefreshKey != appliedCategoryRefreshKey) {
            appliedCategoryRefreshKey = categoryRefreshKey
            entryModel.refreshTaxonomy()
        }
    }
    // Rebuilt when saving or protection changes. It does nothing in those states, and otherwise
    // discards draft attachments before leaving.
    val onBack = remember(entryModel, onCancel, latestSaving, protected) {
        {
            if (!latestSaving && !protected) {
                entryModel.discardDraftAttachments()
                onCancel()
            }
        }
    }
    val content: @Composable () -> Unit = {
        Box(modifier = modifier) {
            val currentState = uiState.value
            // Runs on every new state so the saveable checkpoint tracks the form.
            LaunchedEffect(currentState) {
                entryModel.bindState(currentState, draftCheckpoint)
            }
            // Keyed on isSaved, so onSaved runs when the flag turns true rather than on every
            // state update.
            LaunchedEffect(currentState.isSaved) {
                if (currentState.isSaved) onSaved()
            }
            // A presentation handles dismissal through onBack itself, so the system back handler
            // is installed only for inline display.
            if (presentation == null) MonauraNativeBackHandler(onBack = onBack)
            // With submitting disabled, the form is shown as still waiting for input.
            val screenState = if (submitEnabled) currentState else currentState.copy(inputPending = true)
            TransactionEntryScreen(
                state = screenState,
                customCurrencyRepository = customCurrencyRepository,
                mediaStore = mediaStore,
                fieldOrder = fieldOrder,
                cashEffect = cashEffect,
                cashEffectSound = cashEffectSound,
                isEditing = initialTransactionId != null && !copySource,
                protected = protected,
                onBack = onBack,
                onManageCategories = onManageCategories,
                onTypeChange = entryModel::updateType,
                onAmountInput = entryModel::appendAmountInput,
                onCurrencyChange = entryModel::updateCurrency,
                onDeleteInput = entryModel::deleteInput,
                onClearInput = entryModel::clearInput,
                onCompleteExpression = entryModel::completeExpression,
                onCategoryChange = entryModel::updateCategory,
                onSubcategoryChange = entryModel::updateSubcategory,
                onAccountChange = entryModel::updateAccount,
                onTransferAccountChange = entryModel::updateTransferAccount,
                onNoteChange = entryModel::updateNote,
                onDateChange = entryModel::updateDate,
                onTimeChange = entryModel::updateTime,
                onMerchantChange = entryModel::updateMerchant,
                onTagToggle = entryModel::toggleTag,
                onMemberToggle = entryModel::toggleMember,
                onFeeChange = entryModel::updateFee,
                onSplitChange = entryModel::updateSplit,
                onExchangeRateChange = entryModel::updateExchangeRate,
                onExcludedFromBudgetChange = entryModel::updateExcludedFromBudget,
                onDismissMessage = entryModel::dismissMessage,
                onAttachmentsAdded = entryModel::addAttachments,
                onAttachmentImportFailed = { entryModel.reportAttachmentImportFailure() },
                onAttachmentRemove = entryModel::removeAttachment,
                onAttachmentMove = entryModel::moveAttachment,
                onSubmit = {
                    if (submitEnabled) {
                        // Checked again here because the disabled state is only shown as pending
                        // and the callback can still fire.
                        entryModel.submit()
                    }
                },
                onDeleteRequest = entryModel::requestDelete,
                onDeleteDismiss = entryModel::dismissDeleteRequest,
                modifier = modifier,
            )
        }
    }
    if (presentation == null) {
        content()
    } else {
        // Dismissal is enabled under the same conditions that onBack acts on.
        presentation(onBack, !latestSaving && !protected, content)
    }
}
