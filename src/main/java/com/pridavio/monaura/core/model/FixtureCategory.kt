/*
 * Serializable category record with an optional parent id and flags for deletion, archiving and
 * built-in status.
 */
package com.pridavio.monaura.core.model

import kotlinx.serialization.Serializable

@Serializable
data class FixtureCategory(
    val id: String,
    val name: String,
    val transactionType: String,
    val parentCategoryId: String?,
    val isDeleted: Boolean,
    val isArchived: Boolean,
    val isBuiltIn: Boolean,
)
