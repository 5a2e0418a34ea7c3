package com.pridavio.monaura.feature.transaction

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pridavio.monaura.core.designsystem.ContentSurface
import kotlin.comparisons.maxOf

/**
 * Pill-shaped chip. The highlighted flag switches fill, border, icon tint, text color and weight
 * together.
 */
@Composable
private fun FieldChip(
    icon: ImageVector,
    text: String,
    highlighted: Boolean,
    onClick: () -> Unit
) {
    // At font scale 1, 12sp converts to 12dp, so 12 × 1.5 + 12 = 30dp and the 44dp floor applies.
    // At font scale 2 it is 24 × 1.5 + 12 = 48dp, and the chip grows.
    val density = LocalDensity.current
    ContentSurface(
        onClick = onClick,
        // At least 44dp tall, growing with the label's font scale
        modifier = Modifier.height(
            maxOf(44.dp, with(density) { 12.sp.toDp() } * 1.5f + 12.dp)
        ),
        shape = CircleShape,
        color = if (highlighted) MaterialTheme.colorScheme.surface.copy(alpha = 0.92f)
        else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.045f),
        border = BorderStroke(
            0.8.dp,
            if (highlighted) getActionGold().copy(alpha = 0.2f)
            else MaterialTheme.colorScheme.outline.copy(alpha = 0.5f)
        )
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 13.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // The icon is decorative because the label beside it carries the meaning.
            Icon(
                icon,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = if (highlighted) getActionGold()
                else MaterialTheme.colorScheme.onSurfaceVariant
            )
            // Kept to one line so the height formula above still fits the text.
            Text(
                text = text,
                color = if (highlighted) MaterialTheme.colorScheme.onSurface
                else MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                maxLines = 1,
                fontWeight = if (highlighted) FontWeight.SemiBold else FontWeight.Medium
            )
        }
    }
}

@Composable
private fun TransferStage(
    state: TransactionEntryUiState,
    onSourceTapped: () -> Unit,
    onDestinationTapped: () -> Unit,
    onSourceCurrencyTapped: () -> Unit,
    onDestinationCurrencyTapped: () -> Unit,
    onSeparateAmountsChanged: (Boolean) -> Unit,
    onAmountFocusChanged: (TransactionAmountFocus) -> Unit,
    onEditAmount: () -> Unit,
    modifier: Modifier = Modifier
) {
    val separateAmountsLabel = stringResource(R.string.transaction_separate_amounts)
    BoxWithConstraints(
        modifier = modifier
            .padding(
                horizontal = 16.dp,
                vertical = 8.dp
            )
    ) {
        // maxWidth already excludes the 16dp horizontal padding on each side, because that padding
        // is applied in the box's modifier before it measures.
        transferStageContent(
            state = state,
            containerMaxWidth = maxWidth,
            onSourceTapped = onSourceTapped,
            onDestinationTapped = onDestinationTapped,
            onSourceCurrencyTapped = onSourceCurrencyTapped,
            onDestinationCurrencyTapped = onDestinationCurrencyTapped,
            separateAmountsLabel = separateAmountsLabel,
            onSeparateAmountsChanged = onSeparateAmountsChanged,
            onAmountFocusChanged = onAmountFocusChanged,
            onEditAmount = onEditAmount
        )
    }
}
