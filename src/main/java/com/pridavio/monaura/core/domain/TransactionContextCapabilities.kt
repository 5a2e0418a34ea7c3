/*
 * Context-menu action flags; delete defaults to allowed, and every other flag must be given.
 */
package com.pridavio.monaura.core.domain

data class TransactionContextCapabilities(
    val canEdit: Boolean,
    val canMarkReimbursed: Boolean,
    val canMarkRefunded: Boolean,
    val canDelete: Boolean = true,
    val canCopy: Boolean,
    val isDeleteOnly: Boolean,
)
