/*
 * An IllegalArgumentException that also carries a TagFailureReason, so callers can branch on the
 * cause instead of parsing the message.
 */
package com.pridavio.monaura.core.domain

class TagRepositoryException(
    val reason: TagFailureReason,
    message: String,
) : IllegalArgumentException(message)
