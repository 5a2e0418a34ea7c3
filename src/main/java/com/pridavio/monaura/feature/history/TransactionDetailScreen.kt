/*
 * Renders the transaction selected in the history view model as a full-screen page and wires up
 * its actions. The top bar shares a rendered image of the transaction; copy and edit appear only
 * when TransactionContextActionPolicy allows them, and delete goes through a confirmation dialog.
 * The body shows the category path, the amount, an optional cash denomination breakdown, a card of
 * fact rows and whatever status buttons the policy permits. Every action is disabled while the
 * view model reports the detail as loading or mutating, and view-model error codes surface in a
 * dialog whose text comes from detailErrorText.
 */
package com.pridavio.monaura.feature.history

import android.content.ActivityNotFoundException
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pridavio.monaura.core.designsystem.FinanceAmount
import com.pridavio.monaura.core.designsystem.FinanceDenominationBreakdown
import com.pridavio.monaura.core.designsystem.LocalTransactionCash
import com.pridavio.monaura.core.designsystem.MonauraCompactTopAppBar
import com.pridavio.monaura.core.designsystem.MonauraDeferredProgress
import com.pridavio.monaura.core.designsystem.MonauraPageTokens
import com.pridavio.monaura.core.designsystem.MonauraRadii
import com.pridavio.monaura.core.designsystem.ReceiptImageShare
import com.pridavio.monaura.core.domain.CustomCurrencyRepository
import com.pridavio.monaura.core.domain.TransactionContextActionPolicy
import com.pridavio.monaura.core.domain.TransactionDetailMoney
import com.pridavio.monaura.core.domain.TransactionHistoryItem
import com.pridavio.monaura.core.model.CurrencyCode
import com.pridavio.monaura.core.model.TransactionKind
import com.pridavio.monaura.core.model.TransactionStatus
import com.pridavio.monaura.feature.main.localizedAccountName
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * A muted note, drawn at 62% of the onSurface alpha, with the delete-only hint text in a surface
 * card styled like DetailCard.
 */
@Composable
internal fun DetailReadOnlyHint() {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(MonauraRadii.control),
        color = MaterialTheme.colorScheme.surface,
    ) {
        // The 12sp size with 18sp line height keeps the note visibly secondary to the fact rows.
        Text(
            text = stringResource(R.string.history_delete_only_hint),
            modifier = Modifier.padding(18.dp),
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.62f),
            fontSize = 12.sp,
            lineHeight = 18.sp,
        )
    }
}

/**
 * The selected transaction of the history view model: its facts, status actions, edit, copy,
 * share and delete.
 */
@Composable
fun TransactionDetailScreen(
    state: TransactionHistoryUiState,
    viewModel: TransactionHistoryViewModel,
    customCurrencyRepository: CustomCurrencyRepository,
    onEditTransaction: (TransactionHistoryItem) -> Unit,
    onCopyTransaction: (TransactionHistoryItem) -> Unit,
) {
    // With no selection the function composes nothing and returns, so callers may compose it
    // whenever the selection might be set.
    val detail = state.selectedDetail ?: return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both flags use plain remember, so a pending confirmation or an in-flight share state is
    // dropped if this screen leaves composition.
    var confirmDelete by remember { mutableStateOf(false) }
    var sharing by remember { mutableStateOf(false) }
    // The capabilities are recomputed from the detail on every recomposition, so the copy, edit
    // and status controls follow the latest loaded detail.
    val capabilities = TransactionContextActionPolicy.capabilities(detail)
    // One flag gates every action, so nothing can be started while a status change or deletion is
    // in progress or while the detail is reloading.
    val busy = state.isDetailMutating || state.isDetailLoading
    // Theme colors are converted to ARGB ints here because MaterialTheme can only be read during
    // composition; the same palette feeds the off-composition snapshot renderer and the on-screen
    // amount color through kindColor.
    val palette = TransactionSnapshotPalette(
        background = MaterialTheme.colorScheme.background.toArgb(),
        card = MaterialTheme.colorScheme.surface.toArgb(),
        foreground = MaterialTheme.colorScheme.onSurface.toArgb(),
        secondary = MaterialTheme.colorScheme.onSurfaceVariant.toArgb(),
        accent = gold.toArgb(),
    )
    // Back closes the detail in the view model rather than popping navigation, returning to the
    // list underneath.
    BackHandler(onBack = viewModel::closeDetail)
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        MonauraCompactTopAppBar(
            title = stringResource(R.string.history_detail_title),
            navigateBack = viewModel::closeDetail,
            backContentDescription = stringResource(R.string.history_close),
            close = true,
        ) {
            IconButton(
                {
                    // Set before the coroutine starts, so the share button is disabled for the
                    // whole render-and-share run and a second tap cannot start another.
                    sharing = true
                    scope.launch {
                        // Failures are split by stage: a render failure yields the render-failed
                        // text, no activity able to receive the share yields no-app, and any other
                        // share error yields write-failed. A successful share yields null and
                        // shows no toast.
                        val message = try {
                            val bitmap = TransactionDetailSnapshotRenderer().render(context, detail, customCurrencyRepository, palette)
                            try {
                                ReceiptImageShare.share(context, bitmap)
                                null
                            } catch (e: ActivityNotFoundException) {
                                R.string.history_share_no_app
                            } catch (e: CancellationException) {
                                // CancellationException is rethrown at both levels so coroutine
                                // cancellation, for example when the scope leaves composition, is
                                // not turned into an error toast.
                                throw e
                            } catch (e: Exception) {
                                R.string.history_share_write_failed
                            }
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            R.string.history_share_render_failed
                        }
                        // Reset on every path that does not rethrow, after either a success or a
                        // mapped failure.
                        sharing = false
                        message?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
                    }
                },
                enabled = !sharing && !busy,
            ) { Icon(Icons.Rounded.Share, stringResource(R.string.history_share)) }
            // Copy and edit are only offered when the policy allows them; share and delete are
            // always shown.
            if (capabilities.canCopy) {
                IconButton({ onCopyTransaction(detail) }, enabled = !busy) {
                    Icon(Icons.Rounded.ContentCopy, stringResource(R.string.history_copy))
                }
            }
            if (capabilities.canEdit) {
                IconButton({ onEditTransaction(detail) }, enabled = !busy) {
                    Icon(Icons.Rounded.Edit, stringResource(R.string.history_edit))
                }
            }
            // Only opens the confirmation; the deletion itself runs from the dialog's confirm
            // button.
            IconButton({ confirmDelete = true }, enabled = !busy) {
                Icon(Icons.Rounded.DeleteOutline, stringResource(R.string.history_delete), tint = MaterialTheme.colorScheme.error)
            }
        }
        // The shared image's breakdown, shown while the app's cash pictures are on.
        val breakdown = CurrencyCode.entries.firstOrNull { it.name == detail.currencyCode }?.takeIf { LocalTransactionCash.current.enabled }
            ?.let { TransactionDetailMoney.breakdown(detail.amount, it) }.orEmpty()
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(MonauraPageTokens.pageInset),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    // Parent and category names are joined with " > " after dropping nulls, so
                    // parent Food with category Lunch reads "Food > Lunch", a lone category shows
                    // just its name, and with neither the kind label is used.
                    Text(
                        listOfNotNull(localizedCategoryName(detail.categoryParentName), localizedCategoryName(detail.categoryName))
                            .joinToString(" > ")
                            .ifEmpty { stringResource(kindLabelResource(detail.kind)) },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // The amount color comes from the same palette as the shared image, so the
                    // screen and the snapshot agree.
                    FinanceAmount(
                        formatAmount(detail),
                        color = Color(kindColor(detail.kind, palette)),
                        fontSize = MonauraPageTokens.amountSize,
                    )
                    // A small progress mark appears under the amount while the detail reloads, and
                    // the content above stays on screen.
                    if (state.isDetailLoading) MonauraDeferredProgress(size = 16.dp)
                }
            }
            if (breakdown.isNotEmpty()) item {
                val label = stringResource(R.string.history_denomination_accessibility)
                FinanceDenominationBreakdown(breakdown, customCurrencyRepository, Modifier.semantics { contentDescription = label })
            }
            item {
                DetailCard(
                    buildList {
                        // Date and status rows are always present; the rows after them are added
                        // only when they have content.
                        add(stringResource(R.string.history_date_time) to formatDate(detail, context))
                        add(stringResource(R.string.history_status) to stringResource(statusLabelResource(detail.status)))
                        if (detail.kind == TransactionKind.TRANSFER) {
                            // Transfers list one row per account movement, labelled as outgoing
                            // when the amount is negative and incoming otherwise, zero included.
                            detail.accountMovements.forEach { movement ->
                                add(
                                    stringResource(if (movement.amount.signum() < 0) R.string.history_transfer_out else R.string.history_transfer_in) to
                                        "${localizedAccountName(movement.accountName)} · ${formatMovement(movement)}",
                                )
                            }
                        } else {
                            add(stringResource(R.string.history_account) to localizedAccountName(detail.accountName))
                        }
                        // Notes that are blank or only whitespace are omitted; attachments are
                        // shown as a count, not as paths.
                        if (detail.note.isNotBlank()) add(stringResource(R.string.history_note) to detail.note)
                        if (detail.tags.isNotEmpty()) add(stringResource(R.string.history_tags) to detail.tags.joinToString { it.name })
                        if (detail.attachmentPaths.isNotEmpty()) add(stringResource(R.string.history_attachments) to detail.attachmentPaths.size.toString())
                        // Both exclusion rows share one label, so a transaction excluded from
                        // statistics and from the budget shows two rows with that same label.
                        if (detail.isExcludedFromStatistics) add(stringResource(R.string.history_excluded) to stringResource(R.string.history_excluded_statistics))
                        if (detail.isExcludedFromBudget) add(stringResource(R.string.history_excluded) to stringResource(R.string.history_excluded_budget))
                    },
                )
            }
            // The row is only emitted when at least one status change is allowed, so no empty row
            // takes up spacing.
            if (capabilities.canMarkReimbursed || capabilities.canMarkRefunded) {
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        if (capabilities.canMarkReimbursed) {
                            TextButton({ viewModel.updateSelectedStatus(TransactionStatus.REIMBURSED) }, enabled = !busy) {
                                Text(stringResource(R.string.history_mark_reimbursed))
                            }
                        }
                        if (capabilities.canMarkRefunded) {
                            TextButton({ viewModel.updateSelectedStatus(TransactionStatus.REFUNDED) }, enabled = !busy) {
                                Text(stringResource(R.string.history_mark_refunded))
                            }
                        }
                    }
                }
            }
            // Delete-only transactions get an explanatory item in place of the missing edit and
            // status controls.
            if (capabilities.isDeleteOnly) item(content = ComposableSingletonsTransactionDetailScreen.readOnlyHintItem)
        }
    }
    // The dialog clears its own flag before calling deleteSelected, so it closes at once and any
    // failure comes back through detailErrorMessage.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = ComposableSingletonsTransactionDetailScreen.deleteTitle,
            text = { Text(stringResource(R.string.history_delete_message)) },
            confirmButton = {
                TextButton({ confirmDelete = false; viewModel.deleteSelected() }, content = ComposableSingletonsTransactionDetailScreen.deleteButtonLabel)
            },
            dismissButton = {
                TextButton({ confirmDelete = false }, content = ComposableSingletonsTransactionDetailScreen.cancelLabel)
            },
        )
    }
    // The error dialog stays up until the view model clears the code through dismissDetailError,
    // which both the OK button and outside dismissal call.
    state.detailErrorMessage?.let { code ->
        AlertDialog(
            onDismissRequest = viewModel::dismissDetailError,
            title = ComposableSingletonsTransactionDetailScreen.errorTitle,
            text = { Text(stringResource(detailErrorText(code))) },
            confirmButton = {
                TextButton(viewModel::dismissDetailError, content = ComposableSingletonsTransactionDetailScreen.okLabel)
            },
        )
    }
}

/**
 * Maps view-model error codes to string resources; any unrecognized code, including status-update
 * failures, falls through to the generic status error text.
 */
internal fun detailErrorText(code: String): Int = when (code) {
    "unavailable" -> R.string.history_detail_unavailable
    "detailLoad" -> R.string.history_detail_load_error
    "delete" -> R.string.history_detail_delete_error
    "restore" -> R.string.history_detail_restore_error
    "illegalStatus" -> R.string.history_detail_illegal_status
    else -> R.string.history_detail_status_error
}

/**
 * Each row puts the label at its natural width and gives the value the remaining width,
 * right-aligned, so long values such as notes wrap inside their own column.
 */
@Composable
private fun DetailCard(rows: List<Pair<String, String>>) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(MonauraRadii.control),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            rows.forEach { (label, value) ->
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // A weight of 1f makes the value fill whatever space the label leaves, which
                    // is what pushes it to the end edge.
                    Text(value, Modifier.weight(1f), fontWeight = FontWeight.Medium, textAlign = TextAlign.End)
                }
            }
        }
    }
}
