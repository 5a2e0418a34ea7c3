/*
 * Immutable account record: display fields, a BigDecimal balance tagged by currency code, and
 * optional image paths defaulting to null.
 */
package com.pridavio.monaura.core.domain

import java.math.BigDecimal

data class MainAccount(
    val id: String,
    val name: String,
    val type: String,
    val icon: String,
    val color: String,
    val balance: BigDecimal,
    val currencyCode: String,
    val lastFourDigits: String?,
    val cardCoverImagePath: String? = null,
    val customIconPath: String? = null,
)
