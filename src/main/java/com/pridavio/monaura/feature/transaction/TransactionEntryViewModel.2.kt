package com.pridavio.monaura.feature.transaction

import com.pridavio.monaura.core.model.TransactionKind
import java.math.BigDecimal

internal fun TransactionKind.toEntryKind(): TransactionEntryKind = when (this) {
    TransactionKind.INCOME,
    TransactionKind.BALANCE_INCREASE -> TransactionEntryKind.INCOME
    TransactionKind.EXPENSE,
    TransactionKind.BALANCE_DECREASE -> TransactionEntryKind.EXPENSE
    TransactionKind.TRANSFER -> TransactionEntryKind.TRANSFER
}

/**
 * Non-transfer entries, and transfers without separate amounts, share one amount field. Otherwise
 * the target field gets the value when it has focus, and the source field gets it in every other
 * case.
 */
internal fun TransactionEntryUiState.withActiveAmount(value: String): TransactionEntryUiState =
    if (kind != TransactionEntryKind.TRANSFER || !enableSeparateAmounts) {
        copy(amount = value)
    } else if (amountFocus == TransactionAmountFocus.TARGET) {
        copy(targetAmount = value)
    } else {
        copy(sourceAmount = value)
    }

internal fun BigDecimal.canonicalAmount(): String {
    // Plain form avoids exponent text: 12.500 becomes "12.5" and 1000 becomes "1000", not "1E+3".
    val text = stripTrailingZeros().toPlainString()
    return if (text == "-0") "0" else text
}
