/*
 * Holds fixed pieces of budget-screen UI as top-level composable lambdas: button labels, dialog
 * titles and messages, menu texts, icons and two lazy-list items. Each val is created once, so a
 * caller that passes one into a slot hands over the same lambda instance on every recomposition.
 * Strings come from stringResource and colors from MaterialTheme only when a lambda is invoked, so
 * they follow the locale and theme in effect at the call site. The receiver type decides where
 * each one fits: RowScope ones suit Material3 button content, LazyItemScope ones suit lazy list
 * items, and plain ones suit text, title, label or icon slots.
 */
package com.pridavio.monaura.feature.budget

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowDownward
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.pridavio.monaura.core.designsystem.MonauraDeferredProgress

/**
 * The RowScope receiver matches the content slot of Material3 buttons. doneButtonAlt and
 * doneButtonDialog render the same text, and each copy must be edited on its own.
 */
internal val doneButtonText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.budget_done)) }

internal val managementTitle: @Composable () -> Unit = { Text(stringResource(R.string.budget_management)) }

internal val editLabel: @Composable () -> Unit = { Text(stringResource(R.string.budget_edit)) }

/**
 * This is the same delete label as deleteText, but in the theme's error color. deleteButtonError
 * repeats it with a RowScope receiver for button content.
 */
internal val deleteLabelError: @Composable () -> Unit = { Text(stringResource(R.string.budget_delete), color = MaterialTheme.colorScheme.error) }

internal val deleteButtonError: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.budget_delete), color = MaterialTheme.colorScheme.error) }

internal val cancelButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.budget_cancel)) }

internal val deleteText: @Composable () -> Unit = { Text(stringResource(R.string.budget_delete)) }

internal val deleteMessage: @Composable () -> Unit = { Text(stringResource(R.string.budget_delete_message)) }

/**
 * The resolved string becomes the icon's contentDescription, so accessibility services announce
 * the move action. moveDownIcon does the same for the opposite direction.
 */
internal val moveUpIcon: @Composable () -> Unit = { Icon(Icons.Rounded.ArrowUpward, stringResource(R.string.budget_move_up)) }

internal val moveDownIcon: @Composable () -> Unit = { Icon(Icons.Rounded.ArrowDownward, stringResource(R.string.budget_move_down)) }

internal val editText: @Composable () -> Unit = { Text(stringResource(R.string.budget_edit)) }

/**
 * A null contentDescription marks the icon as decorative, so accessibility services skip it.
 * chevronIcon does the same.
 */
internal val editIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Edit, null) }

internal val deleteTextError: @Composable () -> Unit = { Text(stringResource(R.string.budget_delete), color = MaterialTheme.colorScheme.error) }

/**
 * The tint is read from the theme's error color when the lambda runs, so the icon matches the
 * error-colored delete labels. Its null contentDescription leaves it unannounced.
 */
internal val deleteIcon: @Composable () -> Unit = {
                                    Icon(Icons.Rounded.DeleteOutline, null, tint = MaterialTheme.colorScheme.error)
                                }

internal val retryButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.budget_retry)) }

internal val deleteActionButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.budget_delete_action), color = MaterialTheme.colorScheme.error) }

internal val cancelActionButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.budget_cancel)) }

internal val deleteTitle: @Composable () -> Unit = { Text(stringResource(R.string.budget_delete)) }

internal val deleteDialogMessage: @Composable () -> Unit = { Text(stringResource(R.string.budget_delete_message)) }

internal val viewAllButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.budget_view_all)) }

internal val emptyTransactionItem: @Composable LazyItemScope.() -> Unit = { EmptyTransactionPanel() }

/**
 * A fixed 60 dp, full-width box keeps this list item's height stable while MonauraDeferredProgress
 * sits centered inside it.
 */
internal val progressItem: @Composable LazyItemScope.() -> Unit = {
                                            Box(Modifier.fillMaxWidth().height(60.dp), contentAlignment = Alignment.Center) {
                                                MonauraDeferredProgress()
                                            }
                                        }

internal val retryButtonAlt: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.budget_retry)) }

internal val doneButtonAlt: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.budget_done)) }

internal val coverErrorText: @Composable () -> Unit = { Text(stringResource(R.string.budget_cover_error)) }

internal val doneButtonDialog: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.budget_done)) }

internal val cancelButtonDialog: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.budget_cancel)) }

/**
 * The text carries its own padding, 24 dp horizontal and 12 dp vertical, so it keeps that spacing
 * in whatever slot receives it.
 */
internal val chooseDateRangeText: @Composable () -> Unit = { Text(stringResource(R.string.budget_choose_date_range), modifier = Modifier.padding(horizontal = 24.dp, vertical = 12.dp)) }

/**
 * The icon is sized to 17 dp, smaller than the 24 dp Material icon default. The close string
 * doubles as its contentDescription.
 */
internal val closeIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Close, stringResource(R.string.budget_close), modifier = Modifier.size(17.dp)) }

/**
 * It renders nothing, so it can fill a composable slot that a signature requires when no content
 * should appear.
 */
internal val emptyLambda: @Composable () -> Unit = { }

internal val retryInButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.budget_retry)) }

internal val transactionEditText: @Composable () -> Unit = { Text(stringResource(R.string.budget_transaction_edit)) }

internal val transactionCopyText: @Composable () -> Unit = { Text(stringResource(R.string.budget_transaction_copy)) }

internal val statusLabel: @Composable () -> Unit = { Text(stringResource(R.string.budget_status)) }

internal val chevronIcon: @Composable () -> Unit = { Icon(Icons.Rounded.ChevronRight, null) }

/**
 * The delete text for a transaction is drawn in the error color. transactionDeleteButton repeats
 * it with a RowScope receiver for button content.
 */
internal val transactionDeleteText: @Composable () -> Unit = { Text(stringResource(R.string.budget_transaction_delete), color = MaterialTheme.colorScheme.error) }

internal val transactionNormalText: @Composable () -> Unit = { Text(stringResource(R.string.budget_transaction_normal)) }

internal val reimbursedStatusText: @Composable () -> Unit = { Text(stringResource(R.string.budget_status_reimbursed)) }

internal val refundedStatusText: @Composable () -> Unit = { Text(stringResource(R.string.budget_status_refunded)) }

internal val transactionDeleteButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.budget_transaction_delete), color = MaterialTheme.colorScheme.error) }

internal val transactionCancelButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.budget_cancel)) }

internal val transactionDeleteTitle: @Composable () -> Unit = { Text(stringResource(R.string.budget_transaction_delete_title)) }

internal val transactionDeleteMessage: @Composable () -> Unit = { Text(stringResource(R.string.budget_transaction_delete_message)) }
