package com.pridavio.monaura.feature.main

import androidx.compose.ui.graphics.Color
import com.pridavio.monaura.core.domain.AppLanguages
import com.pridavio.monaura.core.model.currencyFractionDigits
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

// Weighted sum of the colour channels (Rec. 709 luma coefficients).
private fun Color.luminanceCompat(): Float = red * 0.2126f + green * 0.7152f + blue * 0.0722f

// Falls back to a fixed dark colour when the string cannot be parsed.
private fun parseColor(value: String): Color = runCatching {
    Color(android.graphics.Color.parseColor(value))
}.getOrDefault(Color(0xFF233247))

fun localizedAccountName(value: String): String {
    val languageTag = Locale.getDefault().toLanguageTag()
    val resolved = AppLanguages.resolve(languageTag)
    // Only Simplified Chinese translates these names; other languages get the value unchanged.
    return if (resolved == "zh-Hans") when (value) {
        "Cash" -> "现金"
        "Savings" -> "储蓄"
        else -> value
    } else value
}

fun formatMoney(value: BigDecimal, currencyCode: String): String {
    return runCatching {
        val formatter = NumberFormat.getCurrencyInstance(Locale.getDefault())
        val fractionDigits = currencyCode.currencyFractionDigits()
        // Currency.getInstance throws for codes it does not recognise, which sends the call to the
        // plain code-and-amount fallback.
        formatter.currency = Currency.getInstance(currencyCode)
        // Minimum and maximum match, so every amount in one currency shows the same number of
        // decimals.
        formatter.minimumFractionDigits = fractionDigits
        formatter.maximumFractionDigits = fractionDigits
        formatter.format(value)
    }.getOrElse { "$currencyCode ${value.setScale(2)}" }
}
