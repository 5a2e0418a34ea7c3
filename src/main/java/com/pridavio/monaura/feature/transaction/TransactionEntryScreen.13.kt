package com.pridavio.monaura.feature.transaction

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowDownward
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pridavio.monaura.core.designsystem.FinanceAmount
import com.pridavio.monaura.core.designsystem.contentClickable
import com.pridavio.monaura.core.designsystem.formatEntryAmount

// Content of the transfer stage: the separate-amounts switch, the source and destination
// account cards and the amount entry.
@Composable
private fun TransferStageContent(state: TransactionEntryUiState, onAmountFocus: (TransactionAmountFocus) -> Unit, onSourceAccountClick: () -> Unit, onDestinationAccountClick: () -> Unit, onSourceCurrencyClick: () -> Unit, onDestinationCurrencyClick: () -> Unit, onAmountClick: () -> Unit, separateAmountsLabel: String, onSeparateAmountsChange: (Boolean) -> Unit, boxScope: BoxWithConstraintsScope) {
    val sourceText = stringResource(R.string.transaction_account_empty)
    val destinationText = stringResource(R.string.transaction_destination_account_label)
    // Short screens place both account cards side by side in one row.
    val stacked = boxScope.maxHeight < EntryLayoutTokens.verticalTransferMinimumHeight
    // Two cards share the row with a 17dp arrow and two 12dp gaps, so 44dp is reserved. For
    // example, a 360dp width gives (360 - 44) / 2 = 158dp, and a 200dp width gives 78dp, which is
    // raised to the 96dp floor.
    val cardWidth = if (stacked) {
        ((boxScope.maxWidth - 44.dp) / 2).coerceIn(96.dp, 160.dp)
    } else {
        200.dp
    }
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The 44dp minimum keeps the switch row a steady height whichever label is passed.
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = separateAmountsLabel,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
            )
            // The switch reuses the visible label as its spoken description, so both always read
            // the same.
            Switch(
                checked = state.enableSeparateAmounts,
                onCheckedChange = onSeparateAmountsChange,
                modifier = Modifier.semantics { contentDescription = separateAmountsLabel },
            )
        }
        if (state.enableSeparateAmounts) {
            // Each row reports its own focus before calling onAmountClick. A tap on either amount
            // therefore selects that field first and only then opens entry.
            SeparateTransferRow(
                account = state.selectedAccount,
                amount = state.sourceAmountInput,
                currency = state.sourceCurrency,
                focused = state.amountFocus == TransactionAmountFocus.SOURCE,
                accountPlaceholder = sourceText,
                onAccountClick = onSourceAccountClick,
                onCurrencyClick = onSourceCurrencyClick,
                onFocus = { onAmountFocus(TransactionAmountFocus.SOURCE) },
                onAmountClick = { onAmountFocus(TransactionAmountFocus.SOURCE); onAmountClick() },
                modifier = Modifier.weight(1f).testTag("transfer_source"),
            )
            Icon(Icons.Rounded.ArrowDownward, null, Modifier.padding(vertical = 2.dp).size(17.dp), MaterialTheme.colorScheme.onSurfaceVariant)
            SeparateTransferRow(
                account = state.selectedDestinationAccount,
                amount = state.targetAmountInput,
                currency = state.destinationCurrency,
                focused = state.amountFocus == TransactionAmountFocus.TARGET,
                accountPlaceholder = destinationText,
                onAccountClick = onDestinationAccountClick,
                onCurrencyClick = onDestinationCurrencyClick,
                onFocus = { onAmountFocus(TransactionAmountFocus.TARGET) },
                onAmountClick = { onAmountFocus(TransactionAmountFocus.TARGET); onAmountClick() },
                modifier = Modifier.weight(1f).testTag("transfer_destination"),
            )
        } else {
            if (stacked) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    AccountCard(state.selectedAccount, sourceText, onSourceAccountClick, cardWidth)
                    // The arrow is turned -90 degrees so it points from the source card to the
                    // destination card across the row.
                    Icon(Icons.Rounded.ArrowDownward, null, Modifier.size(17.dp).rotate(-90f), MaterialTheme.colorScheme.onSurfaceVariant)
                    AccountCard(state.selectedDestinationAccount, destinationText, onDestinationAccountClick, cardWidth)
                }
            } else {
                AccountCard(state.selectedAccount, sourceText, onSourceAccountClick)
            }
            // The weight gives the amount row all height left between the cards, so a long amount
            // can wrap up to three lines before it shrinks.
            Row(
                modifier = Modifier.fillMaxWidth().weight(1f).padding(vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // In the vertical layout the down arrow sits beside the amount, between the source
                // card above and the destination card below.
                if (!stacked) {
                    Icon(Icons.Rounded.ArrowDownward, null, Modifier.size(17.dp), MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // The 12dp floor is converted to sp with the current density, so the smallest text
                // size tracks density rather than the user's font scale.
                FinanceAmount(
                    amount = formatEntryAmount(state.amountInput),
                    modifier = Modifier.weight(1f).fillMaxHeight().testTag("amount_input")
                        .contentClickable(role = Role.Button, onClick = onAmountClick),
                    color = getActionGold(),
                    fontSize = 22.sp,
                    maxLines = 3,
                    minScale = LocalDensity.current.toSp(12.dp),
                )
                // In single-amount mode only the source currency is shown and changed, and one
                // amountInput covers both accounts.
                CurrencyPill(state.sourceCurrency.name, onSourceCurrencyClick)
            }
            if (!stacked) {
                AccountCard(state.selectedDestinationAccount, destinationText, onDestinationAccountClick)
            }
        }
    }
}
