package com.pridavio.monaura.core.domain

/**
 * Domain exception indicating a required exchange rate is unavailable.
 */
class MissingExchangeRateException(
    val currencyCode: String,
) : IllegalStateException("Missing exchange rate: $currencyCode")
