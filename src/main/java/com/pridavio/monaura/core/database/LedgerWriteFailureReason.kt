/*
 * Failure causes that a LedgerWriteException reports through its reason.
 */
package com.pridavio.monaura.core.database

enum class LedgerWriteFailureReason {
    INVALID_IDENTIFIER, INVALID_RELATIONSHIP, INVALID_CURRENCY, MISSING_EXCHANGE_RATE, INVALID_TIMESTAMP
}
