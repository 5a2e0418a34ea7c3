package com.pridavio.monaura.feature.transaction

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material.icons.rounded.BarChart
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.CameraAlt
import androidx.compose.material.icons.rounded.EditNote
import androidx.compose.material.icons.rounded.LocalOffer
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material.icons.rounded.PieChart
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pridavio.monaura.core.designsystem.proQuota
import com.pridavio.monaura.core.domain.TransactionFieldType
import com.pridavio.monaura.core.designsystem.R as DesignSystemR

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
    // Padding comes after horizontalScroll, so the 20dp inset sits inside the scrolling content.
    // The first and last chips keep their margin at the scroll ends instead of the viewport
    // clipping them.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The filter applies only while entering a transfer. For other kinds, every field in
        // fieldOrder is shown, in that order.
        fieldOrder
            .filter { state.kind != TransactionEntryKind.TRANSFER || it.availableInTransfer }
            .forEach { field ->
                when (field) {
                    // With no selected account, the chip falls back to the empty-account string
                    // but is still highlighted.
                    TransactionFieldType.ACCOUNT -> FieldChip(
                        iconVector = Icons.Rounded.AccountBalanceWallet,
                        label = state.selectedAccount?.let { accountDisplayName(it) }
                            ?: stringResource(R.string.transaction_account_empty),
                        highlighted = true,
                        onClick = onAccountTapped,
                    )

                    // The label is the symbol followed by the currency name, e.g. "<symbol>
                    // <name>". It is always highlighted.
                    TransactionFieldType.CURRENCY -> FieldChip(
                        iconVector = Icons.Rounded.Payments,
                        label = "${currencySymbol(state.sourceCurrency.name)} ${state.sourceCurrency.name}",
                        highlighted = true,
                        onClick = onCurrencyTapped,
                    )

                    TransactionFieldType.DATE -> FieldChip(
                        iconVector = Icons.Rounded.CalendarMonth,
                        label = relativeDateLabel(state.timestamp),
                        highlighted = true,
                        onClick = onDateTapped,
                    )

                    // When showTagField is false, no chip is emitted at all. Because spacedBy only
                    // spaces emitted children, this leaves no gap.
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
                        // A non-null quota takes precedence over both the empty and the count
                        // labels, even when count is 0.
                        val quota = proQuota(count, 1)
                        // Highlighting depends only on count, not on quota, so a quota label with
                        // no attachments is shown unhighlighted.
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

                    // The statistics toggle is wired to onExcludeTapped, not to a
                    // statistics-specific callback.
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
