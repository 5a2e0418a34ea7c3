/*
 * Lists the transaction statuses, each paired with its storage string.
 */
package com.pridavio.monaura.core.model

enum class TransactionStatus(val storageValue: String) {
    NORMAL("normal"),
    REIMBURSED("reimbursed"),
    REFUNDED("refunded"),
}
