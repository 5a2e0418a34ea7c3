/*
 * Action flags for a transaction detail view; share and delete default to allowed, and copy
 * defaults to disallowed.
 */
package com.pridavio.monaura.core.domain

data class TransactionDetailCapabilities(
    val canEdit: Boolean,
    val canMarkReimbursed: Boolean,
    val canMarkRefunded: Boolean,
    val canShare: Boolean = true,
    val canDelete: Boolean = true,
    val canCopy: Boolean = false,
    val isDeleteOnly: Boolean,
)
