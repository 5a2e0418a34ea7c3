package com.pridavio.monaura.feature.transaction

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

private fun currentSheet(state: MutableState<EntrySheet>): EntrySheet = state.value

private fun flagValue(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

@Composable
private fun transferSection(
    state: TransactionEntryUiState,
    sheet: MutableState<EntrySheet>,
    onSourceTransactionReferenceSelected: (Boolean) -> Unit,
    onTargetTransactionReferenceSelected: (Boolean) -> Unit,
    transactionReferencePickerVisible: MutableState<Boolean>,
) {
    TransferStage(
        state = state,
        onSourceAccount = { setEntrySheet(sheet, EntrySheet.SOURCE_ACCOUNT) },
        onDestinationAccount = { setEntrySheet(sheet, EntrySheet.DESTINATION_ACCOUNT) },
        onSourceCurrency = { setEntrySheet(sheet, EntrySheet.SOURCE_CURRENCY) },
        onDestinationCurrency = { setEntrySheet(sheet, EntrySheet.DESTINATION_CURRENCY) },
        onSourceTransactionReferenceSelected = onSourceTransactionReferenceSelected,
        onTargetTransactionReferenceSelected = onTargetTransactionReferenceSelected,
        onShowTransactionReferencePicker = { setFlag(transactionReferencePickerVisible, true) },
        modifier = Modifier.fillMaxSize(),
    )
}

@Composable
private fun fieldChipsSection(
    state: TransactionEntryUiState,
    images: List<Any>,
    sheet: MutableState<EntrySheet>,
    onImportReceipt: () -> Unit,
    onExcludedFromBudgetChange: (Boolean) -> Unit,
    onExcludedFromStatisticsChange: (Boolean) -> Unit,
) {
    FieldChips(
        state = state,
        images = images,
        onSource = { setEntrySheet(sheet, EntrySheet.SOURCE_ACCOUNT) },
        onCurrency = { setEntrySheet(sheet, EntrySheet.SOURCE_CURRENCY) },
        onDate = { setEntrySheet(sheet, EntrySheet.DATE) },
        onTag = { setEntrySheet(sheet, EntrySheet.TAGS) },
        onPhoto = {
            onImportReceipt()
            setEntrySheet(sheet, EntrySheet.IMAGES)
        },
        onNotes = { setEntrySheet(sheet, EntrySheet.NOTE) },
        onBudgetToggle = { onExcludedFromBudgetChange(!state.isExcludedFromBudget) },
        onStatisticsToggle = { onExcludedFromStatisticsChange(!state.isExcludedFromStatistics) },
        modifier =
            Modifier
                .padding(bottom = 6.dp)
                .testTag("transaction_fields"),
    )
}

@Composable
private fun EntryControls(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val currentDensity = LocalDensity.current
    // Keeps the density but caps the font scale at 1.3 for the content.
    val keypadDensity =
        remember(currentDensity) {
            // A system font scale of 2.0 becomes 1.3, while 0.85 passes through unchanged. Pixel
            // density is kept, so dp sizes stay the same and only sp text is capped.
            Density(
                density = currentDensity.density,
                fontScale = currentDensity.fontScale.coerceAtMost(1.3f),
            )
        }
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        // Only content sees the capped density; the Box itself still uses the ambient one.
        CompositionLocalProvider(LocalDensity provides keypadDensity) {
            content()
        }
    }
}
