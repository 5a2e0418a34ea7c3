/*
 * Enumerates filter choices: all, transfers by direction, balance adjustments by direction, and
 * received-money kinds.
 */
package com.pridavio.monaura.core.domain

enum class SystemTransactionFilter {
    ALL,
    TRANSFER,
    TRANSFER_IN,
    TRANSFER_OUT,
    BALANCE_ADJUSTMENT,
    BALANCE_INCREASE,
    BALANCE_DECREASE,
    RECEIPT,
    REFUND_RECEIVED,
    REIMBURSEMENT_RECEIVED,
}
