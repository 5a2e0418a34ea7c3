/*
 * Lists ten account failure reasons, covering input validation, lookup, default, archive,
 * relationship and currency constraints.
 */
package com.pridavio.monaura.core.domain

enum class AccountFailureReason {
    INVALID_NAME,
    DUPLICATE_NAME,
    INVALID_AMOUNT,
    INVALID_CREDIT_DETAILS,
    ACCOUNT_NOT_FOUND,
    DEFAULT_ACCOUNT,
    LAST_ACTIVE_ACCOUNT,
    ACCOUNT_HAS_RELATIONSHIPS,
    ARCHIVED_ACCOUNT,
    CURRENCY_LOCKED
}
