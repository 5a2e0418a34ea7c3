/*
 * Carries a tag's id, name, color text and deleted flag.
 */
package com.pridavio.monaura.core.domain

data class TransactionTagOption(
    val id: String,
    val name: String,
    val color: String,
    val isDeleted: Boolean = false,
)
