package com.pridavio.monaura.feature.main

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ListAlt
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pridavio.monaura.core.designsystem.contentClickable
import com.pridavio.monaura.core.domain.MainSnapshot

@Composable
private fun ProfileMetrics(
    snapshot: MainSnapshot,
    onShowTransactions: () -> Unit,
    onManageAccounts: () -> Unit,
    onManageCategories: () -> Unit
) {
    val metrics = listOf(
        Triple(snapshot.transactionCount, stringResource(R.string.main_records), Icons.AutoMirrored.Rounded.ListAlt),
        Triple(snapshot.accounts.size, stringResource(R.string.main_active_accounts), Icons.Rounded.AccountBalanceWallet),
        Triple(snapshot.usedCategoryCount, stringResource(R.string.main_used_categories), Icons.Rounded.GridView)
    )
    // Actions are matched to metrics by index, so both lists must keep the same order and length;
    // a shorter actions list makes actions[index] throw.
    val actions = listOf(
        onShowTransactions,
        onManageAccounts,
        onManageCategories
    )
    // Large font scales stack the metrics vertically instead of side by side.
    if (LocalDensity.current.fontScale >= 1.5f) {
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Only the first metric, the transaction count, is highlighted.
            metrics.forEachIndexed { index, (value, label, icon) ->
                ProfileMetric(
                    value = value,
                    label = label,
                    icon = icon,
                    highlighted = index == 0,
                    modifier = Modifier.fillMaxWidth(),
                    onClick = actions[index]
                )
            }
        }
    } else {
        // Each card gets weight 1f, so the three share the row width equally.
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            metrics.forEachIndexed { index, (value, label, icon) ->
                ProfileMetric(
                    value = value,
                    label = label,
                    icon = icon,
                    highlighted = index == 0,
                    modifier = Modifier.weight(1f),
                    onClick = actions[index]
                )
            }
        }
    }
}
/**
 * One metric card showing a count, its label and an icon, at least 76dp tall.
 */
@Composable
private fun ProfileMetric(
    value: Int,
    label: String,
    icon: ImageVector,
    highlighted: Boolean,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null
) {
    // Uses the same 1.5 font-scale threshold as ProfileMetrics, so stacked full-width cards switch
    // to an icon-beside-text layout; changing one threshold without the other mismatches card and
    // container layouts.
    val largeText = LocalDensity.current.fontScale >= 1.5f
    val shape = RoundedCornerShape(20.dp)
    // Highlighted cards get a gold tint at 18% alpha on a dark background (luminance below 0.5)
    // and 12% on a light one; the others use the plain surface colour.
    Surface(
        modifier = modifier
            .heightIn(min = 76.dp)
            .then(
                if (onClick != null) {
                    // Click handling and the Button role are added only when an action exists; a
                    // null onClick leaves the card non-interactive and unannounced as a button.
                    Modifier.contentClickable(onClick = onClick).semantics { role = Role.Button }
                } else {
                    Modifier
                }
            ),
        shape = shape,
        color = if (highlighted) getGold().copy(alpha = if (MaterialTheme.colorScheme.background.luminanceCompat() < 0.5f) 0.18f else 0.12f) else MaterialTheme.colorScheme.surface,
        border = BorderStroke(0.8.dp, if (highlighted) getGold().copy(alpha = 0.28f) else getDarkOutline())
    ) {
        if (largeText) {
            Row(
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The icon is decorative; screen readers get the value and label text instead.
                Icon(icon, contentDescription = null, tint = getGold())
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(1.dp)
                ) {
                    Text(
                        value.toString(),
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Black,
                        color = MaterialTheme.colorScheme.onSurface,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        label,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        } else {
            Column(
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 11.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(icon, contentDescription = null, modifier = Modifier.size(17.dp), tint = getGold())
                // Counts and labels stay on one line with an ellipsis, so a large number or long
                // label cannot wrap and push the cards out of alignment.
                Text(
                    value.toString(),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Black,
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    label,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
