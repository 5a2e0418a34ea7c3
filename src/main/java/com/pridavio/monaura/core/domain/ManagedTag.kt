package com.pridavio.monaura.core.domain

/**
 * Managed tag entity.
 */
data class ManagedTag(
    val id: String,
    val name: String,
    val color: String,
    val sortOrder: Int,
)
