package com.pridavio.monaura.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Cancel
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun FeatureName(feature: ProFeature, notReleased: Boolean) {
    Column(verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
        Text(stringResource(feature.name), fontSize = 13.sp, fontWeight = FontWeight.Medium)
        // The platform line is shown only when the feature names one.
        feature.platform?.let { platform ->
            Text(
                stringResource(platform),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 10.sp,
            )
        }
        if (notReleased) {
            Text(
                stringResource(R.string.paywall_not_released),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
            )
        }
    }
}

@Composable
private fun valueDescription(value: ProValue): String = stringResource(
    when (value) {
        ProValue.Included -> R.string.paywall_included
        ProValue.Excluded -> R.string.paywall_excluded
        ProValue.Undecided -> R.string.paywall_undecided
        is ProValue.Limit -> value.text
    },
)

/**
 * At font scale 1.5 the icon is 27dp, and a scale of 4 is clamped to 3, giving 54dp.
 */
@Composable
private fun Value(value: ProValue, tint: Color) {
    // Icon size follows the font scale, capped at 3x
    val size = 18.dp * LocalDensity.current.fontScale.coerceAtMost(3f)

    // Only the included check and limit text use the given tint. Excluded and undecided always use
    // the muted onSurfaceVariant color.
    if (value == ProValue.Included) {
        Icon(Icons.Rounded.CheckCircle, null, Modifier.size(size), tint = tint)
    } else if (value == ProValue.Excluded) {
        Icon(
            Icons.Rounded.Cancel,
            null,
            Modifier.size(size),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    } else {
        // Only Undecided and Limit reach here, because Included and Excluded return icons above.
        val text = valueDescription(value)
        Text(
            text,
            color = if (value is ProValue.Limit) tint else MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
    }
}

@Composable
private fun freeTint(): Color {
    // A background luminance below 0.5 counts as dark and selects the first color. Any lighter
    // background selects the second.
    val dark = MaterialTheme.colorScheme.background.luminance() < 0.5f

    return Color(if (dark) 0xFF61D1A1 else 0xFF266E4D)
}
