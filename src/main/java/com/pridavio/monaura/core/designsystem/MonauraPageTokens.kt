/*
 * Holds page-level size tokens and a helper that turns a currency code into a flag emoji. The two
 * color tokens are composable getters, so they can only be read during composition. Positive
 * follows the theme's primary color, and negative defers to MonauraSemanticColors. currencyFlag
 * maps a listed currency code to a two-letter region, then to the regional indicator pair that
 * renders as that region's flag.
 */
package com.pridavio.monaura.core.designsystem

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object MonauraPageTokens {
    val positive: Color
        @Composable get() = MaterialTheme.colorScheme.primary
    val negative: Color
        @Composable get() = MonauraSemanticColors.negative
    val titleSize = 25.sp
    val titleTracking = (-0.7).sp
    val amountSize = 24.sp
    val headerHeight = 72.dp
    val toolbarHeight = 64.dp
    val pageInset = 20.dp
    val homeOverviewHeight = 188.dp
    val homeOverviewRadius = 24.dp
    val homeOverviewInset = 16.dp
    val homeTrendHeight = 44.dp
    val homeTransactionHeaderGap = 12.dp
}

fun currencyFlag(code: String): String {
    // Matching is exact and case-sensitive, so "usd" or an unlisted code such as "CZK" takes the
    // else branch and comes back unchanged instead of as a flag.
    val region = when (code) {
        "AED" -> "AE"
        "AUD" -> "AU"
        "BRL" -> "BR"
        "CAD" -> "CA"
        "CHF" -> "CH"
        "CNY" -> "CN"
        "DKK" -> "DK"
        "EGP" -> "EG"
        "EUR" -> "EU"
        "GBP" -> "GB"
        "HKD" -> "HK"
        "IDR" -> "ID"
        "INR" -> "IN"
        "JPY" -> "JP"
        "KRW" -> "KR"
        "MOP" -> "MO"
        "MXN" -> "MX"
        "MYR" -> "MY"
        "NOK" -> "NO"
        "NZD" -> "NZ"
        "PHP" -> "PH"
        "PLN" -> "PL"
        "SAR" -> "SA"
        "SEK" -> "SE"
        "SGD" -> "SG"
        "THB" -> "TH"
        "TWD" -> "TW"
        "USD" -> "US"
        "VND" -> "VN"
        else -> return code
    }
    // Shift each letter into the Unicode regional indicator range to build the flag emoji
    return region.map { String(Character.toChars(it.code + 127397)) }.joinToString("")
}
