/*
 * Shows the text from currencyFlag for a currency code in a rounded badge. The glyph size and
 * corner radius both scale from `size`, so the badge keeps its proportions at any size.
 */
package com.pridavio.monaura.core.designsystem

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun CurrencyFlagBadge(code: String, modifier: Modifier = Modifier, size: Dp = 46.dp) {
    val density = LocalDensity.current
    // At the default 46.dp the glyph is about 24.4 dp, turned into sp through the current density.
    // The corners use 0.31 of `size`, about 14.3 dp.
    val flagFontSize = with(density) { (size * 0.53f).toSp() }
    Surface(
        modifier = modifier.size(size).clearAndSetSemantics { },
        shape = RoundedCornerShape(size * 0.31f),
        color = MonauraSurfaceColors.elevated,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(0.8f.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.35f)),
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text(text = currencyFlag(code), fontSize = flagFontSize)
        }
    }
}
