/*
 * Carries the values describing an account, with nullable credit-card details (limit, billing and
 * payment days, last four digits) and optional image paths defaulting to null.
 */
package com.pridavio.monaura.core.domain

import java.math.BigDecimal

data class AccountDraft(
    val name: String,
    val type: ManagedAccountType,
    val icon: String,
    val color: String,
    val balance: BigDecimal,
    val includeInTotalAssets: Boolean,
    val creditLimit: BigDecimal?,
    val billingDay: Int?,
    val paymentDay: Int?,
    val lastFourDigits: String?,
    val currencyCode: String,
    val customIconPath: String? = null,
    val cardCoverImagePath: String? = null
)
