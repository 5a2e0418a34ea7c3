/*
 * Pairs a kind string with a currency code; equal fields give equal keys.
 */
package com.pridavio.monaura.core.domain

data class StatisticsKey(
    val kind: String,
    val currencyCode: String
)
