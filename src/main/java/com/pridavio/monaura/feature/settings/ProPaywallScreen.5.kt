package com.pridavio.monaura.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pridavio.monaura.core.designsystem.MonauraActionColors
import com.pridavio.monaura.core.domain.ProPlan

/**
 * The test tag defaults to "paywall.purchase". Screens that show more than one of these buttons
 * must pass distinct tags so tests can find each one.
 */
@Composable
fun PurchaseButton(
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
    tag: String = "paywall.purchase"
) {
    val shape = RoundedCornerShape(16.dp)
    val colors = ButtonDefaults.buttonColors(
        containerColor = MonauraActionColors.end,
        contentColor = MonauraActionColors.foreground,
    )
    // Height is only a minimum, so the button grows when the label wraps to two lines.
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 54.dp)
            .testTag(tag),
        enabled = enabled,
        shape = shape,
        colors = colors,
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f, fill = false),
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(modifier = Modifier.width(9.dp))
        // The arrow is decorative, so the label alone is read out by accessibility services. The
        // auto-mirrored icon flips to point left in right-to-left layouts.
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowForward,
            contentDescription = null,
            modifier = Modifier.size(20.dp)
        )
    }
}

@Composable
private fun ProFooter(
    plan: ProPlan,
    enabled: Boolean,
    purchase: () -> Unit,
    terms: () -> Unit,
    privacy: () -> Unit,
) {
    // When enabled is false, the purchase button ignores taps. The terms and privacy links stay
    // usable.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 13.dp, bottom = 4.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        PurchaseButton(
            label = stringResource(plan.action),
            enabled = enabled,
            onClick = purchase
        )
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            TextButton(onClick = terms, modifier = Modifier.testTag("paywall.terms")) {
                Text(
                    text = stringResource(R.string.settings_terms),
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                    fontWeight = FontWeight.Medium
                )
            }
            // The separator is plain text and does not respond to taps.
            Text(
                text = "·",
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            TextButton(onClick = privacy, modifier = Modifier.testTag("paywall.privacy")) {
                Text(
                    text = stringResource(R.string.settings_privacy),
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}
