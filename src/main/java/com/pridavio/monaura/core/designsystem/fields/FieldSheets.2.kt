package com.pridavio.monaura.core.designsystem.fields

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import com.pridavio.monaura.core.designsystem.ContentSurface
import com.pridavio.monaura.core.designsystem.MonauraFieldTopAppBar
import com.pridavio.monaura.core.designsystem.MonauraNotice
import com.pridavio.monaura.core.designsystem.MonauraRadii
import com.pridavio.monaura.core.designsystem.R
import com.pridavio.monaura.core.domain.TransactionAccountOption

private val EntrySheetPanelShape = RoundedCornerShape(MonauraRadii.panel)

// List content of the account picker: optional "all accounts" row, empty notice, then one row per account.
private fun LazyListScope.accountPickerSheetItems(
    showAll: Boolean,
    allSelected: Boolean,
    selectedIds: Set<String>,
    accounts: List<TransactionAccountOption>,
    onAccountClick: (TransactionAccountOption) -> Unit,
    keyPrefix: String,
    allContentDescription: String,
    itemDescription: String,
    selectedDescription: String,
    onAllClick: () -> Unit,
) {
    if (showAll) {
        item {
            ContentSurface(
                onClick = onAllClick,
                shape = EntrySheetPanelShape,
                containerColor = MaterialTheme.colorScheme.surface,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("field.account.all")
                    .clearAndSetSemantics {
                        // clearAndSetSemantics drops the children's semantics, so this block is
                        // the row's whole accessible description. The Text and Icon inside are not
                        // read separately.
                        contentDescription = allContentDescription
                        selected = allSelected
                        role = Role.RadioButton
                        // Only the selected state is announced. An unselected row gets an empty
                        // state description.
                        stateDescription = if (allSelected) {
                            selectedDescription
                        } else {
                            ""
                        }
                        // The accessibility click runs the same handler as a tap, and returning
                        // true reports the action as handled.
                        onClick { onAllClick(); true }
                    },
            ) {
                Row(
                    modifier = Modifier
                        .padding(horizontal = 16.dp)
                        .heightIn(min = 44.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        stringResource(R.string.field_all_accounts),
                        modifier = Modifier.weight(1f),
                        color = if (allSelected) {
                            actionGold
                        } else {
                            MaterialTheme.colorScheme.onSurface
                        },
                    )
                    Icon(
                        imageVector = if (allSelected) {
                            Icons.Rounded.CheckCircle
                        } else {
                            Icons.Rounded.RadioButtonUnchecked
                        },
                        contentDescription = null,
                        tint = actionGold,
                    )
                }
            }
        }
    }
    // The empty notice is added after the optional "all accounts" row. items() below then adds
    // nothing.
    if (accounts.isEmpty()) {
        item {
            MonauraNotice(
                message = stringResource(R.string.field_empty_accounts),
                icon = Icons.Rounded.AccountCircle,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }

    // Rows are keyed by account id, so ids must be unique within accounts, because LazyList
    // rejects duplicate keys.
    items(
        items = accounts,
        key = { account -> account.id },
    ) { account ->
        val selected = account.id in selectedIds
        ContentSurface(
            onClick = { onAccountClick(account) },
            shape = EntrySheetPanelShape,
            containerColor = MaterialTheme.colorScheme.surface,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("${keyPrefix}.account.${account.id}")
                .clearAndSetSemantics {
                    // With an empty itemDescription the row reads as the label alone; otherwise it
                    // reads as "label: description".
                    contentDescription = if (itemDescription.isEmpty()) {
                        account.label
                    } else {
                        "${account.label}: $itemDescription"
                    }
                    this.selected = selected
                    role = Role.RadioButton
                    stateDescription = if (selected) {
                        selectedDescription
                    } else {
                        ""
                    }
                    // Mirrors the tap handler for accessibility, as on the "all" row.
                    onClick { onAccountClick(account); true }
                },
        ) {
            Row(
                modifier = Modifier
                    .padding(horizontal = 16.dp)
                    .heightIn(min = 44.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Rounded.AccountCircle,
                    contentDescription = null,
                    tint = actionGold,
                )
                Text(
                    text = account.label,
                    modifier = Modifier.weight(1f)
                )
                // Unselected account rows show no trailing icon, unlike the "all" row, which shows
                // an unchecked radio icon.
                if (selected) {
                    Icon(
                        imageVector = Icons.Rounded.CheckCircle,
                        contentDescription = null,
                        tint = actionGold,
                    )
                }
            }
        }
    }
}

/**
 * Sheet header with cancel and done actions. enabled gates only the done action and
 * navigationEnabled only the cancel action. onDone is passed through as given, including null.
 */
@Composable
fun FieldSheetTitle(
    title: String,
    onCancel: () -> Unit,
    onDone: (() -> Unit)? = null,
    enabled: Boolean = true,
    navigationEnabled: Boolean = true,
) {
    MonauraFieldTopAppBar(
        title = title,
        cancelLabel = stringResource(R.string.field_cancel),
        onCancel = onCancel,
        doneLabel = stringResource(R.string.field_done),
        onDone = onDone,
        doneEnabled = enabled,
        cancelEnabled = navigationEnabled,
    )
}
