/*
 * Holds a fixed table of note and coin face values for each currency and turns it into
 * CurrencyDenomination lists. forCurrency looks up the table and builds the notes first, then the
 * coins, keeping the table's order. find builds that same list and picks one entry by kind and
 * numeric value. Nothing changes after initialization, so the calls need no particular order.
 */
package com.pridavio.monaura.core.domain

import com.pridavio.monaura.core.model.CurrencyCode
import kotlin.math.abs

object CurrencyDenominationCatalog {
    /**
     * Throws for any currency missing from the table instead of returning an empty list. For VND
     * the coin list is empty, so only notes come back.
     */
    fun forCurrency(currency: CurrencyCode): List<CurrencyDenomination> {
        // The local name shadows the private table property; getValue throws
        // NoSuchElementException when the key is absent.
        val values = values.getValue(currency)
        val (notes, coins) = values
        return notes.map { CurrencyDenomination(currency, it, CurrencyDenominationKind.NOTE) } +
            coins.map { CurrencyDenomination(currency, it, CurrencyDenominationKind.COIN) }
    }

    /**
     * Returns the first entry of the requested kind whose value is within 0.000001 of the given
     * Double, or null if none is. Example: USD with value 1.0 and isCoin false yields the note 1,
     * while isCoin true yields the coin 1, since both kinds carry that value.
     */
    fun find(currency: CurrencyCode, value: Double, isCoin: Boolean): CurrencyDenomination? {
        val kind = if (isCoin) CurrencyDenominationKind.COIN else CurrencyDenominationKind.NOTE
        // The tolerance avoids exact Double equality, so a 0.1 produced by arithmetic still
        // matches the stored 0.1. The whole list is rebuilt on every call.
        return forCurrency(currency).firstOrNull { it.kind == kind && abs(it.value.toDouble() - value) < 0.000001 }
    }

    /**
     * Each key maps to (notes, coins) as decimal strings, listed largest first. A value may appear
     * in both lists, as HKD 10 does, and kind keeps the two apart.
     */
    private val values: Map<CurrencyCode, Pair<List<String>, List<String>>> = mapOf(
        CurrencyCode.CNY to (listOf("100", "50", "20", "10", "5", "1") to listOf("1", "0.5", "0.1", "0.05", "0.02", "0.01")),
        CurrencyCode.USD to (listOf("100", "50", "20", "10", "5", "2", "1") to listOf("1", "0.5", "0.25", "0.1", "0.05", "0.01")),
        CurrencyCode.EUR to (listOf("500", "200", "100", "50", "20", "10", "5") to listOf("1", "0.5", "0.2", "0.1", "0.05", "0.02", "0.01")),
        CurrencyCode.JPY to (listOf("10000", "5000", "2000", "1000") to listOf("500", "100", "50", "10", "5", "1")),
        CurrencyCode.KRW to (listOf("50000", "10000", "5000", "1000") to listOf("500", "100", "50", "10")),
        CurrencyCode.HKD to (listOf("1000", "500", "100", "50", "20", "10") to listOf("10", "5", "2", "1", "0.5", "0.2", "0.1")),
        CurrencyCode.MOP to (listOf("1000", "500", "100", "50", "20", "10") to listOf("10", "5", "2", "1", "0.5", "0.2", "0.1")),
        CurrencyCode.THB to (listOf("1000", "500", "100", "50", "20") to listOf("10", "5", "2", "1", "0.5", "0.25")),
        CurrencyCode.TWD to (listOf("2000", "1000", "500", "200", "100") to listOf("50", "20", "10", "5", "1")),
        CurrencyCode.SGD to (listOf("1000", "100", "50", "10", "5", "2") to listOf("1", "0.5", "0.2", "0.1", "0.05")),
        CurrencyCode.GBP to (listOf("50", "20", "10", "5") to listOf("2", "1", "0.5", "0.2", "0.1", "0.05", "0.02", "0.01")),
        CurrencyCode.AUD to (listOf("100", "50", "20", "10", "5") to listOf("2", "1", "0.5", "0.2", "0.1", "0.05")),
        CurrencyCode.MYR to (listOf("100", "50", "20", "10", "5", "1") to listOf("0.5", "0.2", "0.1", "0.05")),
        CurrencyCode.CAD to (listOf("100", "50", "20", "10", "5") to listOf("2", "1", "0.25", "0.1", "0.05")),
        CurrencyCode.VND to (listOf("500000", "200000", "100000", "50000", "20000", "10000", "5000", "2000", "1000") to emptyList()),
        CurrencyCode.CHF to (listOf("1000", "200", "100", "50", "20", "10") to listOf("5", "2", "1", "0.5", "0.2", "0.1", "0.05")),
        CurrencyCode.INR to (listOf("500", "200", "100", "50", "20", "10") to listOf("20", "10", "5", "2", "1")),
        CurrencyCode.PHP to (listOf("1000", "500", "200", "100", "50", "20") to listOf("10", "5", "1", "0.25")),
        CurrencyCode.EGP to (listOf("200", "100", "50", "20", "10", "5") to listOf("1", "0.5", "0.25")),
        CurrencyCode.MXN to (listOf("1000", "500", "200", "100", "50", "20") to listOf("20", "10", "5", "2", "1", "0.5", "0.2", "0.1", "0.05")),
        CurrencyCode.BRL to (listOf("200", "100", "50", "20", "10", "5", "2") to listOf("1", "0.5", "0.25", "0.1", "0.05", "0.01")),
        CurrencyCode.IDR to (listOf("100000", "50000", "20000", "10000", "5000", "2000", "1000") to listOf("1000", "500", "200", "100")),
        CurrencyCode.NZD to (listOf("100", "50", "20", "10", "5") to listOf("2", "1", "0.5", "0.2", "0.1")),
        CurrencyCode.AED to (listOf("1000", "500", "200", "100", "50", "20", "10", "5") to listOf("1", "0.5", "0.25", "0.1", "0.05", "0.01")),
        CurrencyCode.SAR to (listOf("500", "200", "100", "50", "20", "10", "5") to listOf("2", "1", "0.5", "0.25", "0.1", "0.05", "0.01")),
        CurrencyCode.SEK to (listOf("1000", "500", "200", "100", "50", "20") to listOf("10", "5", "2", "1")),
        CurrencyCode.NOK to (listOf("1000", "500", "200", "100", "50") to listOf("20", "10", "5", "1")),
        CurrencyCode.DKK to (listOf("500", "200", "100", "50") to listOf("20", "10", "5", "2", "1", "0.5")),
        CurrencyCode.PLN to (listOf("500", "200", "100", "50", "20", "10") to listOf("5", "2", "1", "0.5", "0.2", "0.1", "0.05", "0.02", "0.01")),
    )
}
