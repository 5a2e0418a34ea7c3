package com.pridavio.monaura.feature.transaction

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.NonRestartableComposable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

private val ControlShape: RoundedCornerShape = RoundedCornerShape(14.dp)

// Handles a keypad key: operator and control keys get their own callbacks, anything else is a digit.
private fun AmountKeypadPress(
  view: View,
  onBackspace: () -> Unit,
  onOperator: (Char) -> Unit,
  onEquals: () -> Unit,
  onSave: () -> Unit,
  onDigit: (String) -> Unit,
  key: String,
) {
  // Haptics fire before the key is dispatched, for every key including unrecognised ones; Save
  // gets the stronger context click so it feels different from ordinary keypad taps.
  view.performHapticFeedback(
    when (key) {
      "Save" -> HapticFeedbackConstants.CONTEXT_CLICK
      else -> HapticFeedbackConstants.KEYBOARD_TAP
    },
  )
  // Keys are matched by their exact label, including the full-width "＋", "－" and "＝". An ASCII "+"
  // or "=" would not match and would reach onDigit as if it were a digit.
  when (key) {
    "⌫" -> onBackspace()
    "＋" -> onOperator('+')
    "－" -> onOperator('-')
    "＝" -> onEquals()
    "Save" -> onSave()
    else -> onDigit(key)
  }
}

/**
 * Forwards to AmountKeypadPress with the key moved to the last argument; behaviour is identical.
 */
private fun onAmountKeyClick(
  key: String,
  view: View,
  onBackspace: () -> Unit,
  onOperator: (Char) -> Unit,
  onEquals: () -> Unit,
  onSave: () -> Unit,
  onDigit: (String) -> Unit,
) {
  AmountKeypadPress(view, onBackspace, onOperator, onEquals, onSave, onDigit, key)
}

/**
 * Returns null for any error that is not about tags, so a tag field shows only its own errors. The
 * tag strings match the ones errorMessage uses.
 */
@Composable
private fun tagErrorMessage(
  error: TransactionEntryError?,
): String? {
  val message = when (error) {
    TransactionEntryError.TAG_INVALID_NAME -> stringResource(R.string.transaction_tags_error_name)
    TransactionEntryError.TAG_DUPLICATE -> stringResource(R.string.transaction_tags_error_duplicate)
    TransactionEntryError.TAG_CREATE_FAILED -> stringResource(R.string.transaction_tags_error_create)
    else -> null
  }
  return message
}

@Composable
private fun ErrorState(
  onRetry: () -> Unit,
) {
  Column(
    modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(20.dp),
    verticalArrangement = Arrangement.Center,
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    Text(
      text = stringResource(R.string.transaction_error_load),
      color = MaterialTheme.colorScheme.onBackground,
      textAlign = TextAlign.Center,
    )
    Spacer(modifier = Modifier.height(16.dp))
    Surface(
      onClick = onRetry,
      shape = ControlShape,
      color = actionGold,
    ) {
      Text(
        text = stringResource(R.string.transaction_retry),
        color = MaterialTheme.colorScheme.onPrimary,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
      )
    }
  }
}

/**
 * The when covers every enum constant with no else, so adding a TransactionEntryError constant
 * fails to compile until it is mapped here.
 */
@Composable
@NonRestartableComposable
private fun errorMessage(
  error: TransactionEntryError,
): String = when (error) {
  TransactionEntryError.LOAD_FAILED -> stringResource(R.string.transaction_error_load)
  TransactionEntryError.INVALID_AMOUNT -> stringResource(R.string.transaction_error_amount)
  TransactionEntryError.UNRESOLVED_EXPRESSION -> stringResource(R.string.transaction_error_expression)
  TransactionEntryError.MISSING_ACCOUNT -> stringResource(R.string.transaction_error_account)
  TransactionEntryError.MISSING_DESTINATION -> stringResource(R.string.transaction_error_destination_account)
  TransactionEntryError.MISSING_CATEGORY -> stringResource(R.string.transaction_error_category)
  TransactionEntryError.MISSING_EXCHANGE_RATE -> stringResource(R.string.transaction_error_exchange_rate)
  TransactionEntryError.ATTACHMENT_LIMIT -> stringResource(R.string.transaction_images_error_limit)
  TransactionEntryError.ATTACHMENT_IMPORT_FAILED -> stringResource(R.string.transaction_images_error_import)
  TransactionEntryError.TAG_INVALID_NAME -> stringResource(R.string.transaction_tags_error_name)
  TransactionEntryError.TAG_DUPLICATE -> stringResource(R.string.transaction_tags_error_duplicate)
  TransactionEntryError.TAG_CREATE_FAILED -> stringResource(R.string.transaction_tags_error_create)
  // A pro-required error shows the generic save-failure text, not a message of its own.
  TransactionEntryError.PRO_REQUIRED,
  TransactionEntryError.SAVE_FAILED,
  -> stringResource(R.string.transaction_error_save)
}

@Composable
@NonRestartableComposable
private fun transactionKindLabel(
  kind: TransactionEntryKind,
): String = when (kind) {
  TransactionEntryKind.EXPENSE -> stringResource(R.string.transaction_kind_expense)
  TransactionEntryKind.INCOME -> stringResource(R.string.transaction_kind_income)
  TransactionEntryKind.TRANSFER -> stringResource(R.string.transaction_kind_transfer)
}

@Composable
@NonRestartableComposable
private fun accountSheetTitle(
  kind: TransactionEntryKind,
): String = when (kind) {
  // For a transfer, this sheet picks the source account, so it uses the source label.
  TransactionEntryKind.EXPENSE -> stringResource(R.string.transaction_expense_account_label)
  TransactionEntryKind.INCOME -> stringResource(R.string.transaction_income_account_label)
  TransactionEntryKind.TRANSFER -> stringResource(R.string.transaction_source_account_label)
}
