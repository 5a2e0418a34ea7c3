/*
 * Shows an amount string with tabular figures, shrinking the font in 0.5sp steps down to
 * minFontSize until it fits. When maxLines is above 1, the shown text passes through
 * financeWrappingText, so it can break only at grouping separators, and the raw text becomes the
 * accessibility description. Single-line amounts are shown exactly as given and never wrap.
 */
package com.pridavio.monaura.core.designsystem

import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

import java.text.DecimalFormatSymbols
import java.util.Locale

@Composable
fun FinanceAmount(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colorScheme.onSurface,
    fontSize: TextUnit = 19.sp,
    fontWeight: FontWeight = FontWeight.SemiBold,
    textAlign: TextAlign = TextAlign.Start,
    maxLines: Int = 1,
    minFontSize: TextUnit = 9.sp,
    lineHeight: TextUnit = TextUnit.Unspecified,
) {
    val wraps = maxLines > 1
    val displayText = if (wraps) financeWrappingText(text) else text
    // displayText contains inserted invisible joiner and space characters, so the original string
    // is exposed to accessibility services instead.
    val a11yModifier = if (wraps) {
        Modifier.semantics { contentDescription = text }
    } else {
        Modifier
    }
    // The "tnum" setting gives every digit the same width, so amounts line up in columns.
    // Auto-size starts at fontSize and steps down toward minFontSize.
    BasicText(
        text = displayText,
        modifier = modifier.then(a11yModifier),
        style = TextStyle(
            color = color,
            fontSize = fontSize,
            fontWeight = fontWeight,
            fontFeatureSettings = "tnum",
            textAlign = textAlign,
            lineHeight = lineHeight,
        ),
        softWrap = wraps,
        maxLines = maxLines,
        autoSize = TextAutoSize.StepBased(
            minFontSize = minFontSize,
            maxFontSize = fontSize,
            stepSize = 0.5.sp,
        ),
    )
}

// Allows line breaks only after grouping separators; other characters are glued with word joiners.
internal fun financeWrappingText(value: String, locale: Locale = Locale.getDefault()): String {
    // In en-US, "1,234,567" becomes "1,", a zero-width space, then "234," and another zero-width
    // space, then "567". A word joiner sits between the digits of each group.
    val separator = DecimalFormatSymbols.getInstance(locale).groupingSeparator.toString()
    val opportunity = "${separator}\u200b"
    return value
        .split(separator)
        .joinToString(opportunity) { segment ->
            segment.toCharArray().joinToString("\u2060")
        }
}
