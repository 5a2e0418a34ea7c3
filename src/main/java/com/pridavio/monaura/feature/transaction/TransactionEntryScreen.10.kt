package com.pridavio.monaura.feature.transaction

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pridavio.monaura.core.designsystem.CategoryEntityIcon
import com.pridavio.monaura.core.designsystem.contentSelectable
import com.pridavio.monaura.core.domain.TransactionCategoryOption

// One chip of the transaction category picker: a selectable column
// with a circular icon above a short label.
@Composable
private fun CategoryChip(
    option: TransactionCategoryOption,
    selected: Boolean,
    onClick: () -> Unit
) {
    // The fixed 56dp width keeps every chip in the row the same size. The 44dp circle leaves 6dp
    // on each side.
    Column(
        modifier = Modifier
            .width(56.dp)
            .contentSelectable(
                selected = selected,
                role = Role.RadioButton,
                onClick = onClick
            ),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Selection changes the fill and the border together, at 0.17 and 0.45 alpha of
        // actionGold.
        Surface(
            modifier = Modifier.size(44.dp),
            shape = CircleShape,
            color = if (selected) actionGold.copy(alpha = 0.17f) else MaterialTheme.colorScheme.surface,
            border = BorderStroke(
                0.8.dp,
                if (selected) actionGold.copy(alpha = 0.45f) else MaterialTheme.colorScheme.outline.copy(alpha = 0.5f)
            )
        ) {
            Box(contentAlignment = Alignment.Center) {
                // The label below names the category, so the icon has no content description of
                // its own. Selected chips switch the tint to actionGold in place of the category
                // colour.
                CategoryEntityIcon(
                    icon = option.icon,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = if (selected) actionGold else categoryColor(option.color),
                    customIconPath = option.customIconPath
                )
            }
        }
        // Font padding is dropped and the line height trimmed at both ends so the one-line label
        // sits tight under the circle and the 2dp gap stays exact. A long name is cut with an
        // ellipsis rather than widening the chip.
        Text(
            text = categoryDisplayName(option),
            color = if (selected) MaterialTheme.colorScheme.onBackground else MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            lineHeight = 14.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = LocalTextStyle.current.copy(
                platformStyle = PlatformTextStyle(includeFontPadding = false),
                lineHeightStyle = LineHeightStyle(
                    alignment = LineHeightStyle.Alignment.Center,
                    trim = LineHeightStyle.Trim.Both
                )
            )
        )
    }
}
