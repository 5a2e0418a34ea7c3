/*
 * An IllegalArgumentException that also carries a LedgerWriteFailureReason.
 */
package com.pridavio.monaura.core.database

class LedgerWriteException(
    val reason: LedgerWriteFailureReason,
    message: String
) : IllegalArgumentException(message)
