package com.pridavio.monaura.core.model

import kotlinx.serialization.Serializable

// Fixture Tag DTO (用於序列化)
@Serializable
data class FixtureTag(
    val id: String,
    val name: String,
    val isDeleted: Boolean,
)
