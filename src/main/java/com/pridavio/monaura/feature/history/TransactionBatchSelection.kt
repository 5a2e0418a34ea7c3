/*
 * Draws the batch-selection UI for transaction history: a header with the count and
 * select-all/clear, rows with a selection toggle, a bottom action bar, picker sheets, a
 * confirmation dialog, an error dialog, a saving overlay and a feedback bar with undo. Every
 * composable reads TransactionHistoryUiState and sends user intent to TransactionHistoryViewModel.
 * An action button calls prepareBatch(action). If state.batchPicker is set, choosing an account or
 * category calls prepareBatch(action, id) again with that target. If state.batchPlan is set, a
 * dialog asks for confirmation before commitBatch. Buttons are disabled while batchReading or
 * batchSaving is true, so nothing can be started during a load or save.
 */
package com.pridavio.monaura.feature.history

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.CreditCard
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import com.pridavio.monaura.core.designsystem.FinanceTransactionRow
import com.pridavio.monaura.core.designsystem.LocalTransactionCash
import com.pridavio.monaura.core.designsystem.MonauraPageTokens
import com.pridavio.monaura.core.designsystem.TransactionBatchTokens
import com.pridavio.monaura.core.designsystem.fields.AccountPickerSheet
import com.pridavio.monaura.core.designsystem.fields.CategoryPickerSheet
import com.pridavio.monaura.core.domain.ManagedCategory
import com.pridavio.monaura.core.domain.ManagedCategoryType
import com.pridavio.monaura.core.domain.TransactionBatchAction
import com.pridavio.monaura.core.domain.TransactionHistoryItem
import com.pridavio.monaura.core.model.TransactionKind

/**
 * Shows how many transactions are selected, a hint, and select-all and clear buttons; both buttons
 * are disabled while a read or save is running.
 */
@Composable
internal fun BatchSelectionHeader(
    state: TransactionHistoryUiState,
    actions: TransactionHistoryViewModel,
) {
    Column(Modifier.fillMaxWidth().padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(TransactionBatchTokens.gap)) {
        // Exactly one selected id uses the singular string; any other count, including zero, uses
        // the formatted plural with the number.
        Text(
            if (state.batchIds.size == 1) stringResource(R.string.batch_count_one) else stringResource(R.string.batch_count, state.batchIds.size),
            Modifier.testTag("batch.count"),
            style = MaterialTheme.typography.titleMedium.copy(fontSize = TransactionBatchTokens.countText, fontWeight = FontWeight.SemiBold),
        )
        Text(stringResource(R.string.batch_hint), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall.copy(fontSize = TransactionBatchTokens.hintText))
        FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // The button has zero content padding, so its size comes from the label and the fixed
            // progress box that follows.
            TextButton(actions::selectAllBatch, Modifier.testTag("batch.selectAll"), enabled = !state.batchReading && !state.batchSaving, contentPadding = PaddingValues(0.dp)) {
                Text(stringResource(R.string.batch_all), fontSize = TransactionBatchTokens.actionText, fontWeight = FontWeight.Normal)
                // The box has a fixed size even when empty, so the button keeps its width when the
                // spinner appears while batchReading is true.
                Box(Modifier.padding(start = 12.dp).size(TransactionBatchTokens.inlineProgress)) {
                    if (state.batchReading) CircularProgressIndicator(Modifier.size(TransactionBatchTokens.inlineProgress), strokeWidth = 2.dp)
                }
            }
            TextButton(actions::clearBatch, Modifier.testTag("batch.clear"), enabled = !state.batchReading && !state.batchSaving, contentPadding = PaddingValues(0.dp)) {
                Text(stringResource(R.string.batch_clear), fontSize = TransactionBatchTokens.actionText, fontWeight = FontWeight.Normal)
            }
        }
    }
}

/**
 * Draws one history row with a round check toggle in front; both the toggle and a tap on the row
 * call onToggle, but only while enabled.
 */
@Composable
internal fun BatchTransactionRow(item: TransactionHistoryItem, selected: Boolean, enabled: Boolean, onToggle: () -> Unit) {
    // The row content sees a copy of the current LocalTransactionCash value with enabled set to
    // false; the CompositionLocalProvider below limits that copy to this row.
    val read = LocalTransactionCash.current.copy(enabled = false)
    // Exposes the selected state to accessibility services for the whole row, not just the icon.
    Row(Modifier.fillMaxWidth().semantics { this.selected = selected }, verticalAlignment = Alignment.CenterVertically) {
        // The 44dp button gives a fixed touch target, and the tag includes the item id so each
        // row's toggle can be found separately.
        IconButton(onToggle, Modifier.size(44.dp).testTag("batch.check.${item.id}"), enabled = enabled) {
            Icon(if (selected) Icons.Rounded.CheckCircle else Icons.Rounded.RadioButtonUnchecked, stringResource(R.string.batch_select), Modifier.size(TransactionBatchTokens.selectionIndicator), tint = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)
        }
        CompositionLocalProvider(LocalTransactionCash provides read) {
            // Tapping the row toggles selection only while selection is enabled
            val select = remember(enabled, onToggle) { { if (enabled) onToggle() } }
            // weight(1f) gives the transaction row all width left after the 44dp toggle.
            FinanceTransactionRow(item, Modifier.weight(1f), onClick = select)
        }
    }
}

/**
 * While state.isSelecting is true, shows the bottom action bar; the picker sheet, plan dialog and
 * error dialog are driven by their own state fields and do not depend on isSelecting.
 */
@Composable
internal fun BatchSelectionChrome(
    state: TransactionHistoryUiState,
    actions: TransactionHistoryViewModel,
    modifier: Modifier,
) {
    if (state.isSelecting) {
        Surface(modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.surface) {
            // Titles are resolved in enum entry order, so titles[index] below matches the action
            // at the same index.
            val titles = TransactionBatchAction.entries.map { stringResource(batchActionTitle(it)) }
            val density = LocalDensity.current
            val measurer = rememberTextMeasurer()
            val labelStyle = MaterialTheme.typography.bodyMedium.copy(fontSize = TransactionBatchTokens.actionText, fontWeight = FontWeight.Normal)
            // The action icon size token is converted to dp with the current density so it can be
            // added to dp widths.
            val actionIconWidth = with(density) { TransactionBatchTokens.actionIcon.toDp() }
            // Widest label plus icon and gap decides how many actions fit in one row
            val actionItemWidth = with(density) { titles.maxOf { measurer.measure(AnnotatedString(it), labelStyle).size.width }.toDp() } + actionIconWidth + TransactionBatchTokens.actionLabelGap
            BoxWithConstraints(
                Modifier
                    .navigationBarsPadding()
                    .padding(MonauraPageTokens.pageInset)
                    .fillMaxWidth(),
            ) {
                // Tries 3, then 2, then 1 columns and keeps the first that fits. For example, an
                // item width of 100dp, a gap of 8dp and maxWidth of 300dp: 3 needs 316dp and
                // fails, 2 needs 208dp and fits. If not even one column fits, it falls back to 1.
                val columns = (3 downTo 1).firstOrNull { it * actionItemWidth + TransactionBatchTokens.gap * (it - 1) <= maxWidth } ?: 1
                // Splits the space left after the gaps evenly, so every button has the same width;
                // with the numbers above, that is (300 − 8) / 2 = 146dp each.
                val actionWidth = (maxWidth - TransactionBatchTokens.gap * (columns - 1)) / columns
                FlowRow(
                    Modifier.fillMaxWidth().testTag("batch.actions"),
                    horizontalArrangement = Arrangement.spacedBy(TransactionBatchTokens.gap),
                    verticalArrangement = Arrangement.spacedBy(TransactionBatchTokens.gap),
                    maxItemsInEachRow = columns,
                ) {
                    // The index links each action to its measured title from the titles list.
                    TransactionBatchAction.entries.forEachIndexed { index, action ->
                        TextButton(
                            { actions.prepareBatch(action) },
                            Modifier
                                .width(actionWidth)
                                .heightIn(min = TransactionBatchTokens.feedbackHeight)
                                .testTag("batch.${action.name.lowercase()}"),
                            enabled = !state.batchSaving && !state.batchReading,
                            contentPadding = PaddingValues(0.dp),
                            colors = ButtonDefaults.textButtonColors(contentColor = if (action == TransactionBatchAction.DELETE) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary),
                        ) {
                            // The icon has no content description because the text label next to
                            // it already names the action; this when expression must cover every
                            // enum entry.
                            Icon(when (action) { TransactionBatchAction.CATEGORY -> Icons.Outlined.GridView; TransactionBatchAction.ACCOUNT -> Icons.Rounded.CreditCard; TransactionBatchAction.DELETE -> Icons.Rounded.DeleteOutline }, null, Modifier.size(actionIconWidth))
                            Spacer(Modifier.width(TransactionBatchTokens.actionLabelGap))
                            val label = titles[index]
                            // weight with fill = false lets a long label shrink inside the fixed
                            // button width without pushing the icon out.
                            Text(label, Modifier.weight(1f, fill = false), style = labelStyle)
                        }
                    }
                }
            }
        }
    }
    // A non-null picker opens the account sheet for ACCOUNT; any other action opens the category
    // sheet.
    state.batchPicker?.let { picker ->
        if (picker.action == TransactionBatchAction.ACCOUNT) {
            AccountPickerSheet(
                title = stringResource(R.string.batch_account),
                accounts = state.options?.accounts.orEmpty().filter { !it.isArchived && it.currency.name == picker.accountCurrency },
                onSelected = { account -> actions.prepareBatch(picker.action, account.id) },
                onDismiss = actions::dismissBatchPicker,
            )
        } else {
            // INCOME maps to the income management type; any other transaction kind is treated as
            // expense.
            val managementType = if (picker.categoryKind == TransactionKind.INCOME) ManagedCategoryType.INCOME else ManagedCategoryType.EXPENSE
            val categories = state.options?.categories.orEmpty()
            // Keeps selectable categories of the picker's kind. sortOrder is the index within this
            // filtered list, so the order follows state.options, and a category counts as built-in
            // when it has a system identifier.
            val managedCategories = categories.filter { it.isSelectable && it.kind == picker.categoryKind }.mapIndexed { index, category ->
                ManagedCategory(id = category.id, name = category.name, systemIdentifier = category.systemIdentifier, type = managementType, icon = category.icon, color = category.color, parentId = category.parentId, sortOrder = index, isBuiltIn = category.systemIdentifier != null, customIconPath = category.customIconPath)
            }
            // lockedType is null while type is fixed to managementType; the sheet is opened for
            // the picker's kind only.
            CategoryPickerSheet(
                title = stringResource(R.string.batch_category),
                categories = managedCategories,
                lockedType = null,
                expense = stringResource(R.string.history_expense),
                income = stringResource(R.string.history_income),
                emptyMessage = stringResource(R.string.batch_no_categories),
                onSelect = { category -> actions.prepareBatch(picker.action, category.id) },
                onDismiss = actions::dismissBatchPicker,
                type = managementType,
            )
        }
    }
    // Resolves the display name of the plan's target for the confirmation text; if the id is not
    // found, the name is an empty string.
    state.batchPlan?.let { plan ->
        val target = if (plan.action == TransactionBatchAction.ACCOUNT) {
            state.options?.accounts?.firstOrNull { it.id == plan.targetId }?.name.orEmpty()
        } else {
            // A category whose parent is found reads "Parent > Child", for example "Food >
            // Groceries"; a top-level category, or one whose parent is missing, shows just its own
            // name.
            state.options?.categories?.firstOrNull { it.id == plan.targetId }
                ?.let { option -> listOfNotNull(state.options.categories.firstOrNull { it.id == option.parentId }?.name, option.name).joinToString(" > ") }
                .orEmpty()
        }
        // Each action has its own confirmation string. ACCOUNT also lists the source accounts
        // separated by commas, and DELETE passes both the selected count and plan.affectedCount.
        val text = when (plan.action) {
            TransactionBatchAction.CATEGORY -> stringResource(R.string.batch_category_confirm, plan.selectedIds.size, target)
            TransactionBatchAction.ACCOUNT -> stringResource(R.string.batch_account_confirm, plan.selectedIds.size, plan.sourceAccounts.joinToString(", "), target)
            TransactionBatchAction.DELETE -> stringResource(R.string.batch_delete_confirm, plan.selectedIds.size, plan.affectedCount)
        }
        // Dismissing by back, by an outside tap or with Cancel all call dismissBatchPlan; only the
        // confirm button calls commitBatch.
        AlertDialog(
            onDismissRequest = actions::dismissBatchPlan,
            title = { Text(stringResource(batchActionTitle(plan.action))) },
            text = { Text(text) },
            confirmButton = {
                TextButton(
                    actions::commitBatch,
                    colors = ButtonDefaults.textButtonColors(contentColor = if (plan.action == TransactionBatchAction.DELETE) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary),
                ) {
                    // Delete gets its own confirm label; category and account share the generic
                    // confirm text.
                    Text(stringResource(if (plan.action == TransactionBatchAction.DELETE) R.string.batch_delete else R.string.batch_confirm))
                }
            },
            dismissButton = {
                TextButton(actions::dismissBatchPlan) {
                    Text(stringResource(R.string.batch_cancel))
                }
            },
        )
    }
    // onDismissRequest does nothing, so back or an outside tap cannot close the error; only OK
    // calls dismissBatchError. Error codes without their own message fall through to the "changed"
    // message.
    state.batchError?.let { code ->
        AlertDialog(
            onDismissRequest = {},
            title = { Text(stringResource(R.string.batch_error)) },
            text = { Text(stringResource(when (code) { "empty" -> R.string.batch_empty; "currency" -> R.string.batch_currency; "ordinary" -> R.string.batch_ordinary; "sameKind" -> R.string.batch_same_kind; "load" -> R.string.batch_load; "save" -> R.string.batch_save_error; "expired" -> R.string.batch_expired; else -> R.string.batch_changed })) },
            confirmButton = {
                TextButton(actions::dismissBatchError) {
                    Text(stringResource(R.string.batch_ok))
                }
            },
        )
    }
}

/**
 * While batchSaving is true, covers the given area with a nearly opaque layer that blocks touches
 * and announces progress.
 */
@Composable
internal fun BatchSavingOverlay(state: TransactionHistoryUiState, modifier: Modifier) {
    if (state.batchSaving) {
        val processing = stringResource(R.string.batch_processing)
        // An alpha of 0.9 leaves the content faintly visible behind the spinner.
        Box(
            modifier.background(MaterialTheme.colorScheme.background.copy(alpha = 0.9f))
                .pointerInput(Unit) {
                    // Swallow all touches while the batch is being saved
                    awaitPointerEventScope {
                        // The loop consumes every pointer change, so no touch reaches the content
                        // below; it ends only when the pointer-input coroutine is cancelled as the
                        // overlay leaves composition.
                        while (true) {
                            awaitPointerEvent().changes.forEach { it.consume() }
                        }
                    }
                }
                .semantics(mergeDescendants = true) { paneTitle = processing; liveRegion = LiveRegionMode.Polite },
            contentAlignment = Alignment.Center,
        ) {
            // The spinner and the processing text are stacked and centered in the overlay.
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(TransactionBatchTokens.gap)) {
                CircularProgressIndicator(Modifier.size(28.dp))
                Text(processing, color = MaterialTheme.colorScheme.onBackground)
            }
        }
    }
}

/**
 * Shows the result bar only after selection mode has ended and a feedback value exists.
 */
@Composable
internal fun BatchFeedback(state: TransactionHistoryUiState, actions: TransactionHistoryViewModel, modifier: Modifier) {
    if (!state.isSelecting && state.batchFeedback != null) {
        Surface(
            modifier.fillMaxWidth().padding(horizontal = MonauraPageTokens.pageInset),
            shape = RoundedCornerShape(TransactionBatchTokens.feedbackRadius),
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(TransactionBatchTokens.feedbackBorder, MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f)),
        ) {
            Row(
                Modifier
                    .padding(horizontal = TransactionBatchTokens.feedbackInset)
                    .heightIn(min = TransactionBatchTokens.feedbackHeight),
                horizontalArrangement = Arrangement.spacedBy(TransactionBatchTokens.gap),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The message is chosen in this order: "restored" feedback first, then a deletion,
                // and otherwise an update; each is formatted with batchAffectedCount.
                Text(
                    stringResource(when { state.batchFeedback == "restored" -> R.string.batch_restored; state.batchWasDeletion -> R.string.batch_deleted; else -> R.string.batch_updated }, state.batchAffectedCount),
                    Modifier.weight(1f).testTag("batch.feedback").semantics { liveRegion = LiveRegionMode.Polite },
                    fontSize = TransactionBatchTokens.feedbackText,
                )
                // Undo appears only when batchDeletion is set and is disabled during a save; its
                // minimum width and height both equal the feedback height, giving a square touch
                // target.
                state.batchDeletion?.let {
                    TextButton(actions::undoBatch, Modifier.sizeIn(minWidth = TransactionBatchTokens.feedbackHeight, minHeight = TransactionBatchTokens.feedbackHeight).testTag("batch.undo"), enabled = !state.batchSaving) {
                        Text(stringResource(R.string.batch_undo))
                    }
                }
            }
        }
    }
}

/**
 * Maps each batch action to its title string; the when is exhaustive, so a new enum entry must be
 * added here and in the icon when above.
 */
private fun batchActionTitle(action: TransactionBatchAction): Int = when (action) {
    TransactionBatchAction.CATEGORY -> R.string.batch_category
    TransactionBatchAction.ACCOUNT -> R.string.batch_account
    TransactionBatchAction.DELETE -> R.string.batch_delete
}
