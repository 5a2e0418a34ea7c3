package com.pridavio.monaura.core.domain

import java.math.BigDecimal

/** One account's involvement in a single transaction. */
data class TransactionAccountMovement(
    val accountId: String,
    val accountName: String,
    val accountIcon: String,
    val accountColor: String,
    val amount: BigDecimal,
    val currencyCode: String,
    val accountCustomIconPath: String? = null,
)
