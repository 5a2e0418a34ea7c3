package com.pridavio.monaura.feature.transaction

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pridavio.monaura.core.designsystem.CategoryEntityIcon
import com.pridavio.monaura.core.designsystem.ContentSurface
import com.pridavio.monaura.core.domain.TransactionCategoryOption

// One row of selectable category chips; the selected chip is tinted with the action gold.
@Composable
private fun CategoryStripContent(
    categories: List<TransactionCategoryOption>,
    rowHeight: Dp,
    selectedCategoryId: String,
    onCategorySelected: (String) -> Unit,
) {
    // The fixed row height is what fillMaxHeight on each chip's content fills, so every chip in
    // the strip ends up the same height.
    EntryCategoryRow(
        categories,
        Modifier.height(rowHeight),
        6.dp,
    ) { category ->
        val selected = category.id == selectedCategoryId
        // A chip counts as selected only when its id equals selectedCategoryId. Tapping a chip
        // that is already selected still reports its id.
        ContentSurface(
            onClick = { onCategorySelected(category.id) },
            shape = CircleShape,
            backgroundColor = if (selected) {
                // The selected chip uses a faint gold fill with a stronger gold border (0.16 vs
                // 0.34 alpha). Unselected chips use neutral theme colours.
                ActionGold.copy(alpha = 0.16f)
            } else {
                MaterialTheme.colorScheme.onSurface.copy(alpha = 0.045f)
            },
            border = BorderStroke(
                width = 0.8.dp,
                color = if (selected) {
                    ActionGold.copy(alpha = 0.34f)
                } else {
                    MaterialTheme.colorScheme.outline.copy(alpha = 0.35f)
                },
            ),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxHeight()
                    .padding(horizontal = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // The icon has no content description because the text label beside it names the
                // category.
                CategoryEntityIcon(
                    icon = category.icon,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = if (selected) MaterialTheme.colorScheme.onBackground else categoryColor(category.color),
                    customIconPath = category.customIconPath,
                )
                // Turning off font padding and trimming the line height on both ends keeps the
                // 12sp label vertically centred beside the icon.
                Text(
                    text = categoryDisplayName(category),
                    color = if (selected) {
                        MaterialTheme.colorScheme.onBackground
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                    fontSize = 12.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                    maxLines = 1,
                    style = LocalTextStyle.current.copy(
                        platformStyle = PlatformTextStyle(includeFontPadding = false),
                        lineHeightStyle = LineHeightStyle(
                            alignment = LineHeightStyle.Alignment.Center,
                            trim = LineHeightStyle.Trim.Both,
                        ),
                    ),
                )
            }
        }
    }
}
