/*
 * Shows a sheet that records a refund or reimbursement received against an expense transaction.
 * TransactionSettlementHost reads the pending request from TransactionSettlementPresenter and,
 * when one exists, composes SettlementTask keyed to that request. SettlementTask loads the
 * transaction detail and the unarchived accounts, checks that the expense can be settled, and
 * prefills the receiving account and amount. On confirm it calls repository.recordSettlement, then
 * request.onSaved, then onDataChanged, and finally closes the presenter. The account picker sheet
 * replaces the chosen account and clears the amount when the currency changes.
 */
package com.pridavio.monaura.feature.history

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.SecureFlagPolicy

import com.pridavio.monaura.core.designsystem.MonauraCompactTopAppBar
import com.pridavio.monaura.core.designsystem.MonauraTaskSheet
import com.pridavio.monaura.core.designsystem.fields.AccountPickerSheet
import com.pridavio.monaura.core.domain.SystemDefaultTranslations
import com.pridavio.monaura.core.domain.TransactionAccountOption
import com.pridavio.monaura.core.domain.TransactionHistoryRepository
import com.pridavio.monaura.core.model.Money
import com.pridavio.monaura.core.model.TransactionKind
import com.pridavio.monaura.core.model.TransactionStatus

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

@Composable
fun TransactionSettlementHost(
    repository: TransactionHistoryRepository,
    concealed: Boolean = false,
    securePolicy: SecureFlagPolicy = SecureFlagPolicy.Inherit,
    onDataChanged: () -> Unit = {},
) {
    // With no pending request nothing is composed, so the sheet exists only while the presenter
    // holds a request.
    val request = TransactionSettlementPresenter.pending ?: return
    // Keyed on the request so that a new request starts with fresh state.
    key(request) {
        SettlementTask(repository, request, concealed, securePolicy, onDataChanged)
    }
}

/**
 * All state here is remembered inside the key(request) block, so it is dropped and rebuilt for
 * each new request.
 */
@Composable
private fun SettlementTask(
    repository: TransactionHistoryRepository,
    request: SettlementRequest,
    concealed: Boolean,
    securePolicy: SecureFlagPolicy,
    onDataChanged: () -> Unit,
) {
    fun text(value: String) = SystemDefaultTranslations.text(value)
    var accounts by remember { mutableStateOf<List<TransactionAccountOption>>(emptyList()) }
    var account by remember { mutableStateOf<TransactionAccountOption?>(null) }
    var amount by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    var accountPickerOpen by remember { mutableStateOf(false) }
    var retry by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    // Runs on first composition and again each time Retry increments retry; a new request resets
    // retry through the surrounding key.
    LaunchedEffect(retry) {
        loading = true
        error = false
        try {
            // A missing detail throws here, and the catch below turns that into the error state.
            val detail = requireNotNull(repository.loadDetail(request.id))
            // Passes only for an expense that has no settlement yet and whose status is NORMAL or
            // already equals the requested status; anything else is shown as an error rather than
            // allowing a save.
            require(detail.kind == TransactionKind.EXPENSE && detail.settlementTransactionId == null &&
                    detail.status in setOf(TransactionStatus.NORMAL, request.status))
            accounts = repository.loadOptions().accounts.filterNot(TransactionAccountOption::isArchived)
            // Stays null when the transaction's account is archived or missing, so the user must
            // pick one before saving.
            account = accounts.firstOrNull { it.id == detail.accountId }
            // Prefills from the movement on the transaction's own account as a positive plain
            // number, e.g. -12.50 becomes "12.5"; first throws if no such movement exists, which
            // also lands in the error state.
            amount = detail.accountMovements.first { it.accountId == detail.accountId }.amount.abs()
                .stripTrailingZeros().toPlainString()
        } catch (failure: CancellationException) {
            throw failure
        } catch (_: Exception) {
            error = true
        } finally {
            loading = false
        }
    }
    // Null whenever no account is chosen or parsing or the positive check throws; a comma is
    // accepted as decimal separator, so "12,5" parses as 12.5. Save stays disabled while this is
    // null.
    val parsed = remember(amount, account) {
        runCatching {
            Money.parseInput(amount.replace(',', '.')).positive(requireNotNull(account).currency).toBigDecimal()
        }.getOrNull()
    }
    // Loading and state keep running while concealed; only the drawing is skipped.
    if (concealed) return
    // The sheet cannot be dismissed during a save or while the picker is open on top of it.
    MonauraTaskSheet(onDismissRequest = TransactionSettlementPresenter::close, dismissEnabled = !saving && !accountPickerOpen,
        securePolicy = securePolicy) {
        Column(Modifier.fillMaxSize()) {
            MonauraCompactTopAppBar(
                title = text(
                    if (request.status == TransactionStatus.REFUNDED) "Record Refund"
                    else "Record Reimbursement"
                ),
                navigateBack = TransactionSettlementPresenter::close, backContentDescription = text("Cancel"), close = true, navigationEnabled = !saving,
                actions = {
                    IconButton({
                        // The local copy lets the null check smart-cast and fixes the account used
                        // by this save.
                        val account = account
                        // The saving check blocks a second save from a repeated tap before the
                        // button disables.
                        if (account == null || parsed == null || saving) return@IconButton
                        saving = true
                        error = false
                        scope.launch {
                            try {
                                // The callbacks and close run only after this succeeds; on failure
                                // the sheet stays open with the error text and the same inputs.
                                repository.recordSettlement(request.id, request.status, account.id, parsed)
                                request.onSaved()
                                onDataChanged()
                                TransactionSettlementPresenter.close()
                            } catch (failure: CancellationException) {
                                throw failure
                            } catch (_: Exception) {
                                error = true
                            } finally {
                                saving = false
                            }
                        }
                    }, Modifier.testTag("settlement.save"), !loading && !saving && parsed != null) {
                    Icon(Icons.Rounded.Check, text("Confirm"))
                }
            })
            Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp)) {
                Text(
                    text = text(
                        "Choose the receiving account and actual amount. This receipt updates the account balance without counting as income."
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium
                )
                if (loading) CircularProgressIndicator()
                else {
                    Surface(Modifier.fillMaxWidth()
                        .clickable(enabled = !saving) {
                            accountPickerOpen = true
                        }
                        .testTag("settlement.account"), shape = MaterialTheme.shapes.large,
                        color = MaterialTheme.colorScheme.surface) {
                        Column(Modifier.padding(16.dp)) {
                            Text(text("Receiving Account"))
                            Text(
                                account?.let { "${it.name} · ${it.currency.name}" } ?: text("Select Account"),
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                    OutlinedTextField(amount, { amount = it }, Modifier.fillMaxWidth()
                        .testTag("settlement.amount"),
                        enabled = !saving, singleLine = true, label = { Text(text("Amount")) },
                        prefix = { Text(account?.currency?.name.orEmpty()) },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                    if (error) {
                        Text(
                            text("Unable to save. Please try again."),
                            Modifier.testTag("settlement.error"), color = MaterialTheme.colorScheme.error
                        )
                        // Retry is offered only while the account list is empty, which is the case
                        // when loading failed before accounts were set; a failed save shows only
                        // the message.
                        if (accounts.isEmpty()) TextButton({
                            retry++
                        }) { Text(text("Retry")) }
                    }
                }
            }
        }
    }
    // Picking an account in another currency clears the amount, because the typed value belonged
    // to the old currency; e.g. moving from a EUR to a USD account empties the field, while a
    // same-currency pick keeps it.
    if (accountPickerOpen) AccountPickerSheet(text("Receiving Account"), accounts, account?.id, onSelected =
    {
        if (it.currency != account?.currency) amount = ""
        account = it
        accountPickerOpen = false
    }, onDismiss = {
        accountPickerOpen = false
    })
}
