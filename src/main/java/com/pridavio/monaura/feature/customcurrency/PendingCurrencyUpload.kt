/*
 * Pairs a currency denomination with the image bytes waiting to be uploaded.
 */
package com.pridavio.monaura.feature.customcurrency

import com.pridavio.monaura.core.domain.CurrencyDenomination

data class PendingCurrencyUpload(
    val denomination: CurrencyDenomination,
    val bytes: ByteArray,
)
