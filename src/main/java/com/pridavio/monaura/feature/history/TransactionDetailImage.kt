package com.pridavio.monaura.feature.history

import android.content.Context
import android.text.format.DateFormat

import com.pridavio.monaura.core.designsystem.financeDateTimeFormatter
import com.pridavio.monaura.core.domain.TransactionAccountMovement
import com.pridavio.monaura.core.domain.TransactionHistoryItem
import com.pridavio.monaura.core.model.currencyFractionDigits
import com.pridavio.monaura.core.model.TransactionKind
import com.pridavio.monaura.core.model.TransactionStatus

import java.text.NumberFormat
import java.time.ZoneId
import java.util.Currency

private val DELETE_ONLY_KINDS = setOf(TransactionKind.TRANSFER, TransactionKind.BALANCE_INCREASE, TransactionKind.BALANCE_DECREASE)

private fun formatAmount(item: TransactionHistoryItem): String {
    // If any step throws, such as Currency.getInstance rejecting the code, the text falls back to
    // the code plus the plain absolute amount.
    val amountText = runCatching {
        NumberFormat.getCurrencyInstance().apply {
            val fractionDigits = currencyFractionDigits(item.currencyCode)
            currency = Currency.getInstance(item.currencyCode)
            // Minimum and maximum are both pinned, so 5 with two digits shows as 5.00.
            minimumFractionDigits = fractionDigits
            maximumFractionDigits = fractionDigits
        }.format(item.amount.abs())
    }.getOrElse {
        "${item.currencyCode} ${item.amount.abs().toPlainString()}"
    }
    // The sign comes from the kind, not the amount, which is always formatted as absolute.
    return when (item.kind) {
        TransactionKind.INCOME, TransactionKind.BALANCE_INCREASE -> "+$amountText"
        TransactionKind.EXPENSE, TransactionKind.BALANCE_DECREASE -> "\u2212$amountText"
        // Transfers take a spaced sign whose direction comes from isTransferIn; U+2212 is the
        // minus sign, not a hyphen.
        TransactionKind.TRANSFER -> (if (item.isTransferIn) "+ " else "\u2212 ") + amountText
    }
}

/**
 * Same formatting and fallback as formatAmount, but no sign is added.
 */
private fun formatMovement(movement: TransactionAccountMovement): String {
    return runCatching {
        NumberFormat.getCurrencyInstance().apply {
            val fractionDigits = currencyFractionDigits(movement.currencyCode)
            currency = Currency.getInstance(movement.currencyCode)
            minimumFractionDigits = fractionDigits
            maximumFractionDigits = fractionDigits
        }.format(movement.amount.abs())
    }.getOrElse {
        "${movement.currencyCode} ${movement.amount.abs().toPlainString()}"
    }
}

private fun formatDate(item: TransactionHistoryItem, context: Context): String {
    // Uses the device time zone and the system 12- or 24-hour setting.
    return item.timestamp.atZone(ZoneId.systemDefault()).format(financeDateTimeFormatter(is24Hour = DateFormat.is24HourFormat(context)))
}

private fun kindLabelResource(kind: TransactionKind): Int = when (kind) {
    TransactionKind.INCOME -> R.string.history_income
    TransactionKind.BALANCE_INCREASE -> R.string.history_balance_increase
    TransactionKind.EXPENSE -> R.string.history_expense
    TransactionKind.BALANCE_DECREASE -> R.string.history_balance_decrease
    TransactionKind.TRANSFER -> R.string.history_transfer
}

private fun statusLabelResource(status: TransactionStatus): Int = when (status) {
    TransactionStatus.NORMAL -> R.string.history_completed
    TransactionStatus.REIMBURSED -> R.string.history_reimbursed
    TransactionStatus.REFUNDED -> R.string.history_refunded
}

private fun kindColor(kind: TransactionKind, palette: TransactionSnapshotPalette): Int = when (kind) {
    TransactionKind.INCOME, TransactionKind.BALANCE_INCREASE -> palette.positiveAmount
    TransactionKind.EXPENSE, TransactionKind.BALANCE_DECREASE -> palette.negative
    TransactionKind.TRANSFER -> palette.accent
}
