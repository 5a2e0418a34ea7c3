/*
 * Maps each entry kind one-to-one onto the core model's TransactionKind through modelKind.
 */
package com.pridavio.monaura.feature.transaction

import com.pridavio.monaura.core.model.TransactionKind

enum class TransactionEntryKind(
    val modelKind: TransactionKind,
) {
    EXPENSE(TransactionKind.EXPENSE),
    INCOME(TransactionKind.INCOME),
    TRANSFER(TransactionKind.TRANSFER),
}
