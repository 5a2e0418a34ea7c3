/*
 * Serializable account fixture with id, name, type and currency as strings, plus flags for
 * archived state and inclusion in total assets.
 */
package com.pridavio.monaura.core.model

import kotlinx.serialization.Serializable

@Serializable
data class FixtureAccount(
    val id: String,
    val name: String,
    val type: String,
    val currencyCode: String,
    val isArchived: Boolean,
    val includeInTotalAssets: Boolean
)
