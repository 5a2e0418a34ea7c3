package com.pridavio.monaura.feature.transaction

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 在布局高度内纵向居中放置内容，横向贴左。
 */
private fun Placeable.PlacementScope.coinStage3Placement(
    placeable: Placeable,
    layoutHeight: Int,
    contentHeight: Int,
) {
    // Integer division truncates, so an odd leftover pixel falls below the content: layoutHeight
    // 100 and contentHeight 61 give y = 19. Content taller than the layout gets a negative y and
    // overflows top and bottom roughly equally. placeRelative mirrors x in right-to-left layouts,
    // so 0 becomes the right edge there.
    placeable.placeRelative(
        x = 0,
        y = (layoutHeight - contentHeight) / 2,
    )
}

/**
 * Placeholder stage: the given symbol in a faded circle, centred above a hint string.
 */
@Composable
private fun EmptyMoneyStage(symbol: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Surface(
            modifier = Modifier.size(62.dp),
            shape = CircleShape,
            color = MaterialTheme.colorScheme.surface.copy(alpha = 0.80f),
            border = BorderStroke(0.8.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.55f)),
            shadowElevation = 8.dp,
        ) {
            Box(contentAlignment = Alignment.Center) {
                Text(
                    text = symbol,
                    color = getActionGold().copy(alpha = 0.78f),
                    fontSize = 25.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        Text(
            text = stringResource(R.string.transaction_amount_empty_hint),
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.82f),
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
        )
    }
}
