/*
 * Throws an account repository exception carrying a reason; returning Nothing lets callers use it
 * in expression position.
 */
package com.pridavio.monaura.core.database

import com.pridavio.monaura.core.domain.AccountFailureReason
import com.pridavio.monaura.core.domain.AccountRepositoryException

internal fun failure(reason: AccountFailureReason, message: String): Nothing =
    throw AccountRepositoryException(reason, message)
