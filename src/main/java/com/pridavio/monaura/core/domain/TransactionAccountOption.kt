/*
 * Describes an account offered as a choice for a transaction. Only id, name, currency and balance
 * are required; the display style, card details, type and archive flag have defaults.
 */
package com.pridavio.monaura.core.domain

import com.pridavio.monaura.core.model.CurrencyCode
import com.pridavio.monaura.core.model.Money

data class TransactionAccountOption(
    val id: String,
    val name: String,
    val currency: CurrencyCode,
    val balance: Money,
    val icon: String = "creditcard",
    val color: String = "neutral",
    val lastFourDigits: String? = null,
    val type: String = "asset",
    val cardCoverImagePath: String? = null,
    val isArchived: Boolean = false,
    val customIconPath: String? = null
)
