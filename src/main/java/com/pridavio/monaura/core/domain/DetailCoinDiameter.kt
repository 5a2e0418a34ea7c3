/*
 * Looks up a coin's physical diameter in millimeters from a denomination's currency and value
 * string, with 22 mm as the fallback. The only data is the private nested map, read with two
 * lookups: currency first, then value. Value keys match by exact string equality, so a value
 * written as "0.50" or "1.00" finds no entry and falls back. Adding a coin only means adding a key
 * to the right currency's inner map.
 */
package com.pridavio.monaura.core.domain

import com.pridavio.monaura.core.model.CurrencyCode

/**
 * Holds no mutable state, and the table is built once when the object is first used, so lookups
 * need no locking.
 */
object DetailCoinDiameter {
    fun millimeters(denomination: CurrencyDenomination): Float {
        // If the currency has no inner map, or that map lacks the value, the result is 22f. For
        // example, USD "0.25" gives 24.26f, while USD "2" gives 22f.
        return byCurrency[denomination.currency]?.get(denomination.value) ?: 22f
    }

    // Coin diameters in millimeters, keyed by currency and denomination value.
    private val byCurrency: Map<CurrencyCode, Map<String, Float>> = mapOf(
        CurrencyCode.CNY to mapOf(
            "0.5" to 20.5f, "0.1" to 19.0f, "0.05" to 24.0f, "0.02" to 21.0f, "0.01" to 18.0f
        ),
        CurrencyCode.USD to mapOf(
            "0.5" to 30.61f, "0.25" to 24.26f, "0.1" to 17.91f, "0.05" to 21.21f, "0.01" to 19.05f
        ),
        CurrencyCode.EUR to mapOf(
            "1" to 23.25f, "0.5" to 24.25f, "0.2" to 22.25f, "0.1" to 19.75f,
            "0.05" to 21.25f, "0.02" to 18.75f, "0.01" to 16.25f
        ),
        CurrencyCode.JPY to mapOf(
            "500" to 26.5f, "100" to 22.6f, "50" to 21.0f, "10" to 23.5f, "5" to 22.0f, "1" to 20.0f
        ),
        CurrencyCode.KRW to mapOf("500" to 26.5f, "100" to 24.0f, "50" to 21.6f, "10" to 18.0f),
        CurrencyCode.HKD to mapOf(
            "5" to 27.0f, "2" to 28.0f, "1" to 25.5f, "0.5" to 22.5f, "0.2" to 19.0f, "0.1" to 17.5f
        ),
        CurrencyCode.MOP to mapOf(
            "5" to 28.0f, "2" to 27.5f, "1" to 26.0f, "0.5" to 23.0f, "0.2" to 20.0f, "0.1" to 17.0f
        ),
        CurrencyCode.THB to mapOf(
            "10" to 26.0f, "5" to 24.0f, "2" to 21.75f, "1" to 20.0f, "0.5" to 18.0f, "0.25" to 16.0f
        ),
        CurrencyCode.TWD to mapOf("50" to 28.0f, "20" to 26.85f, "10" to 26.0f, "5" to 22.0f, "1" to 20.0f),
        CurrencyCode.SGD to mapOf(
            "1" to 24.65f, "0.5" to 23.0f, "0.2" to 21.0f, "0.1" to 18.5f, "0.05" to 16.75f
        ),
        CurrencyCode.GBP to mapOf(
            "2" to 28.4f, "1" to 23.43f, "0.5" to 27.3f, "0.2" to 21.4f,
            "0.1" to 24.5f, "0.05" to 18.0f, "0.02" to 25.9f, "0.01" to 20.3f
        ),
        CurrencyCode.AUD to mapOf(
            "2" to 20.5f, "1" to 25.0f, "0.5" to 31.65f, "0.2" to 28.65f, "0.1" to 23.6f, "0.05" to 19.41f
        ),
        CurrencyCode.MYR to mapOf("0.5" to 22.65f, "0.2" to 20.6f, "0.1" to 18.8f, "0.05" to 17.78f),
        CurrencyCode.CAD to mapOf("2" to 28.0f, "1" to 26.5f, "0.25" to 23.88f, "0.1" to 18.03f, "0.05" to 21.2f),
        CurrencyCode.CHF to mapOf(
            "5" to 31.45f, "2" to 27.4f, "1" to 23.2f, "0.5" to 18.2f,
            "0.2" to 21.05f, "0.1" to 19.15f, "0.05" to 17.15f
        ),
        CurrencyCode.INR to mapOf("5" to 25.0f, "2" to 23.0f, "1" to 20.0f),
        CurrencyCode.PHP to mapOf("10" to 27.0f, "5" to 25.0f, "1" to 23.0f, "0.25" to 20.0f),
        CurrencyCode.EGP to mapOf("1" to 25.0f, "0.5" to 23.0f, "0.25" to 21.0f),
        CurrencyCode.MXN to mapOf(
            "10" to 28.0f, "5" to 25.5f, "2" to 23.0f, "1" to 21.0f,
            "0.5" to 17.0f, "0.2" to 15.3f, "0.1" to 14.0f, "0.05" to 15.5f
        ),
        CurrencyCode.BRL to mapOf(
            "1" to 27.0f, "0.5" to 23.0f, "0.25" to 25.0f, "0.1" to 20.0f, "0.05" to 22.0f, "0.01" to 17.0f
        ),
        CurrencyCode.IDR to mapOf("500" to 27.2f, "200" to 25.0f, "100" to 23.0f),
        CurrencyCode.NZD to mapOf("2" to 26.5f, "1" to 23.0f, "0.5" to 24.75f, "0.2" to 21.75f, "0.1" to 20.5f),
        CurrencyCode.AED to mapOf(
            "1" to 24.0f, "0.5" to 21.0f, "0.25" to 20.0f,
            "0.1" to 18.5f, "0.05" to 17.0f, "0.01" to 15.0f
        ),
        CurrencyCode.SAR to mapOf(
            "2" to 25.0f, "1" to 23.1f, "0.5" to 24.0f, "0.25" to 21.5f,
            "0.1" to 19.0f, "0.05" to 17.5f, "0.01" to 16.0f
        ),
        CurrencyCode.SEK to mapOf("10" to 20.5f, "5" to 23.75f, "2" to 22.5f, "1" to 19.5f),
        CurrencyCode.NOK to mapOf("20" to 27.5f, "10" to 24.0f, "5" to 26.0f, "1" to 21.0f),
        CurrencyCode.DKK to mapOf(
            "20" to 27.0f, "10" to 23.35f, "5" to 28.5f, "2" to 24.5f, "1" to 20.25f, "0.5" to 21.5f
        ),
        CurrencyCode.PLN to mapOf(
            "5" to 24.0f, "2" to 21.5f, "1" to 23.0f, "0.5" to 20.5f, "0.2" to 18.5f,
            "0.1" to 16.5f, "0.05" to 19.48f, "0.02" to 17.5f, "0.01" to 15.5f
        )
    )
}
