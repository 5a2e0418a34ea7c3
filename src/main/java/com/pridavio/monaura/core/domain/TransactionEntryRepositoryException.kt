/*
 * An IllegalArgumentException that carries a typed failure reason besides its message and optional
 * cause.
 */
package com.pridavio.monaura.core.domain

class TransactionEntryRepositoryException(
    val reason: TransactionEntryFailureReason,
    message: String,
    cause: Throwable? = null,
) : IllegalArgumentException(message, cause)
