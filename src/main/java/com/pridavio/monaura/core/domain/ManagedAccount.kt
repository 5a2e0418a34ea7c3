/*
 * Holds one account's display settings, balance and optional card fields as read-only values;
 * changed copies come from the generated copy function.
 */
package com.pridavio.monaura.core.domain

import java.math.BigDecimal

/**
 * displayName defaults to name only at construction, so copy(name = ...) keeps the old displayName
 * unless it is passed too.
 */
data class ManagedAccount(
    val id: String,
    val name: String,
    val type: ManagedAccountType,
    val icon: String,
    val color: String,
    val isArchived: Boolean,
    val sortOrder: Int,
    /** 是否計入總資產 */
    val includeInTotalAssets: Boolean,
    /** 存款餘額或信用欠款金額 */
    val balance: BigDecimal,
    val creditLimit: BigDecimal?,
    val billingDay: Int?,
    val paymentDay: Int?,
    val lastFourDigits: String?,
    val currencyCode: String,
    val isDefault: Boolean,
    val customIconPath: String? = null,
    val cardCoverImagePath: String? = null,
    /** 顯示名稱，未指定時沿用 name */
    val displayName: String = name,
)
