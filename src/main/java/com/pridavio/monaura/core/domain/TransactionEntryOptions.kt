/*
 * Choices offered when entering a transaction; by default it has no tags, shows the tag field and
 * has no default account.
 */
package com.pridavio.monaura.core.domain

data class TransactionEntryOptions(
    val accounts: List<TransactionAccountOption>,
    val categories: List<TransactionCategoryOption>,
    val tags: List<TransactionTagOption> = emptyList(),
    val showTagField: Boolean = true,
    val defaultAccountId: String? = null
)
