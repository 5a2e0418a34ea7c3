/*
 * Lists the transaction kinds, each paired with the string used for storage.
 */
package com.pridavio.monaura.core.model

enum class TransactionKind(val storageValue: String) {
    INCOME("income"),
    EXPENSE("expense"),
    TRANSFER("transfer"),
    BALANCE_INCREASE("balanceIncrease"),
    BALANCE_DECREASE("balanceDecrease"),
}
