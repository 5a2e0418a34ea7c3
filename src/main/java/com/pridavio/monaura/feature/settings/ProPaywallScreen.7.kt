package com.pridavio.monaura.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// One comparison row: the feature name, its free and Pro values, and a divider below.
// Accessibility reads the whole row as a single content description.
@Composable
private fun FeatureRow(
    feature: ProFeature,
    upcoming: Boolean,
    large: Boolean,
) {
    // stringResource is composable, so every label is resolved here; the semantics block below is
    // not composable and cannot call it.
    val labelDescription = stringResource(feature.name)
    val freeLabel = stringResource(R.string.paywall_free)
    val freeDescription = valueDescription(feature.free)
    val proDescription = valueDescription(feature.pro)
    // Empty when the feature is released or has no platform, so that segment of the description is
    // blank.
    val statusDescription = if (upcoming) stringResource(R.string.paywall_not_released) else ""
    val platformDescription = feature.platform?.let { stringResource(it) }.orEmpty()
    // clearAndSetSemantics drops the child Texts from accessibility, so only the combined
    // description is read. It reads in the order name, platform, status, free value, Pro value.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("paywall.feature." + feature.id)
            .clearAndSetSemantics {
                contentDescription =
                    labelDescription + ", " + platformDescription + ", " + statusDescription + ", " + freeLabel + ": " + freeDescription + ", Pro: " + proDescription
            },
    ) {
        // Large stacks the name above two equal columns. Compact puts everything on one line.
        if (large) {
            Column(
                modifier = Modifier.padding(vertical = 18.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                FeatureName(feature = feature, upcoming = upcoming)
                androidx.compose.foundation.layout.Row {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(freeLabel, fontSize = 11.sp)
                        Value(feature.free, color = freeTint())
                    }
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Pro", fontSize = 11.sp)
                        Value(feature.pro, color = MaterialTheme.colorScheme.primary)
                    }
                }
            }
        } else {
            Row(modifier = Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Weights 0.54 + 0.23 + 0.23 = 1.0. The name gets just over half the width, and
                // the two values split the rest equally.
                Box(modifier = Modifier.weight(0.54f).padding(end = 14.dp)) {
                    FeatureName(feature = feature, upcoming = upcoming)
                }
                Box(modifier = Modifier.weight(0.23f), contentAlignment = Alignment.Center) {
                    Value(feature.free, color = freeTint())
                }
                Box(modifier = Modifier.weight(0.23f), contentAlignment = Alignment.Center) {
                    Value(feature.pro, color = MaterialTheme.colorScheme.primary)
                }
            }
        }
        HorizontalDivider(thickness = ProStyle.Border, color = MaterialTheme.colorScheme.outlineVariant)
    }
}
