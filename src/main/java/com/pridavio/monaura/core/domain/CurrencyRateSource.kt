/*
 * Records where a rate value came from, as stored in CurrencyRate.source.
 */
package com.pridavio.monaura.core.domain

enum class CurrencyRateSource {
    BASE,
    MANUAL,
    API,
    DERIVED
}
