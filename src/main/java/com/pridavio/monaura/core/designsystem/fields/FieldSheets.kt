package com.pridavio.monaura.core.designsystem.fields

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pridavio.monaura.core.designsystem.MonauraRadii
import com.pridavio.monaura.core.designsystem.R
import com.pridavio.monaura.core.domain.TransactionAccountOption

private val EntrySheetPanelShape = RoundedCornerShape(MonauraRadii.panel)
internal val ControlShape = RoundedCornerShape(14.dp)

/**
 * The getter is composable and reads the theme on each access, so the colour follows the current
 * colour scheme.
 */
internal val ActionGold: Color
    @Composable get() = MaterialTheme.colorScheme.primary

@Composable
fun AccountPickerSheet(
    title: String,
    options: List<TransactionAccountOption>,
    selectedId: String? = null,
    selectedIds: Set<String> = emptySet(),
    multiple: Boolean = false,
    allSelected: Boolean = false,
    onSelectAll: () -> Unit = {},
    onSelected: (TransactionAccountOption) -> Unit,
    onDismiss: () -> Unit,
    onCancel: () -> Unit = onDismiss
) {
    // Labels are resolved here because the LazyColumn item builder is not a composable scope, so
    // stringResource cannot be called inside accountPickerSheetItems.
    val selectedLabel = stringResource(R.string.field_selected)
    val allAccountsLabel = stringResource(R.string.field_all_accounts)
    val lastFourLabel = stringResource(R.string.account_card_last_four)

    FieldSheet(onDismiss) {
        // The dismiss action is only offered when several accounts can be picked.
        FieldSheetTitle(title, onCancel, onDismiss = onDismiss.takeIf { multiple })

        LazyColumn(
            Modifier
                .fillMaxWidth()
                .heightIn(max = 560.dp)
                .testTag("field.account.list"),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            accountPickerSheetItems(
                multiple = multiple,
                options = options,
                allAccountsLabel = allAccountsLabel,
                allSelected = allSelected,
                selectedLabel = selectedLabel,
                onSelectAll = onSelectAll,
                selectedIds = selectedIds,
                selectedId = selectedId,
                onSelected = onSelected,
                lastFourLabel = lastFourLabel
            )
        }
    }
}
