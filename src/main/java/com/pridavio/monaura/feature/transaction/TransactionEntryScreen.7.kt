package com.pridavio.monaura.feature.transaction

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pridavio.monaura.core.designsystem.ContentSurface
import com.pridavio.monaura.core.domain.TransactionCategoryOption

// Lays out the top-level categories as chips, and beneath them the children
// of the selected category.
@Composable
private fun CategoryStrip(
    categories: List<TransactionCategoryOption>,
    selectedCategoryId: String?,
    onSelected: (String) -> Unit,
    onManage: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val topLevel = remember(categories) { categories.filter { it.parentId == null } }
    val selected = categories.firstOrNull { it.id == selectedCategoryId }
    // A selected child highlights its parent chip, and a selected top-level category highlights
    // itself. This is null when nothing is selected or the id is not in the list, which leaves no
    // chip highlighted and no child row.
    val activeTopLevelId = selected?.parentId ?: selected?.id
    val children = remember(categories, activeTopLevelId) {
        activeTopLevelId?.let { parentId ->
            categories.filter { it.parentId == parentId }
        }.orEmpty()
    }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp)
                .padding(horizontal = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.transaction_category_label),
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.8.sp,
            )
            ContentSurface(onClick = onManage, color = Color.Transparent) {
                Text(
                    text = stringResource(R.string.transaction_category_manage),
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 2.dp),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Bold),
                )
            }
        }

        // Row height grows with the font scale so chip labels are not clipped.
        val topRowLabelHeight = with(LocalDensity.current) { 11.sp.toDp() }
        // At font scale 1 the height is max(62, 46 + 11 × 1.5) = 62.5dp.
        EntryCategoryRow(
            topLevel,
            Modifier
                .height(maxOf(62.dp, 46.dp + topRowLabelHeight * 1.5f))
                .selectableGroup(),
            10.dp,
        ) { option ->
            CategoryChip(
                option = option,
                selected = option.id == activeTopLevelId,
                onClick = { onSelected(option.id) },
            )
        }

        val childLabelHeight = with(LocalDensity.current) { 12.sp.toDp() }
        // At font scale 1, 12.sp is 12.dp, so 12 × 1.5 + 10 = 28dp, the floor. At scale 1.5 it is
        // 18 × 1.5 + 10 = 37dp.
        val contentMinHeight = maxOf(28.dp, childLabelHeight * 1.5f + 10.dp)
        // The spacer keeps the strip the same height with or without children, so the content
        // below does not jump when the selection changes.
        if (children.isEmpty()) {
            Spacer(modifier = Modifier.height(contentMinHeight))
        } else {
            // Turns off the minimum touch-target padding so the child chips fit the short row
            // instead of each growing to the minimum interactive size.
            CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 0.dp) {
                EntryCategoryRow(
                    children,
                    Modifier
                        .fillMaxWidth()
                        .height(contentMinHeight)
                        .selectableGroup(),
                    10.dp,
                ) { option ->
                    CategoryChip(
                        option = option,
                        selected = option.id == selectedCategoryId,
                        onClick = { onSelected(option.id) },
                    )
                }
            }
        }
    }
}
