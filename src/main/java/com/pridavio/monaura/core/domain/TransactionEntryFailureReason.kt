/*
 * Lists the distinct reasons a transaction entry can fail.
 */
package com.pridavio.monaura.core.domain

enum class TransactionEntryFailureReason {
    MISSING_EXCHANGE_RATE,

    INVALID_ATTACHMENT,

    TOO_MANY_ATTACHMENTS
}
