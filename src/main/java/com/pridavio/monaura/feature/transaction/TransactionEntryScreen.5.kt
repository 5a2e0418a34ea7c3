package com.pridavio.monaura.feature.transaction

import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorProducer
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pridavio.monaura.core.designsystem.MonauraActionColors
import com.pridavio.monaura.core.designsystem.contentSelectable
import com.pridavio.monaura.core.designsystem.rememberMonauraReducedMotion

private val ControlShape = RoundedCornerShape(8.dp)

@Composable
private fun TransactionTypeBar(
    selected: TransactionEntryKind,
    onSelected: (TransactionEntryKind) -> Unit,
    modifier: Modifier = Modifier,
) {
    val reducedMotion = rememberMonauraReducedMotion()
    // The animated ordinal is read only inside the draw lambda and the ColorProducer, so each
    // frame redraws without recomposing.
    val selectionProgress = animateFloatAsState(
        targetValue = selected.ordinal.toFloat(),
        animationSpec = if (reducedMotion) {
            tween(durationMillis = 120, easing = EaseOut)
        } else {
            // This spring is underdamped (0.84), so it can overshoot slightly. Reduced motion uses
            // the short tween instead.
            spring(
                dampingRatio = 0.84f,
                stiffness = 341.5f,
            )
        },
        label = "entryTypeSelection",
    )
    val selectedIndicatorColors = listOf(
        MonauraActionColors.start,
        MonauraActionColors.end,
    )
    val inactiveTextColor = MaterialTheme.colorScheme.onSurfaceVariant
    val kindCount = TransactionEntryKind.entries.size
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .height(
                maxOf(
                    44.dp,
                    with(LocalDensity.current) { 13.sp.toDp() } + 20.dp,
                ),
            ),
        shape = ControlShape,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(
            0.8.dp,
            MaterialTheme.colorScheme.outline.copy(alpha = 0.55f),
        ),
    ) {
        // Draws the gradient highlight sliding between the segments as the selection animates.
        val selectionDraw = remember<DrawScope.() -> Unit>(kindCount, selectionProgress, selectedIndicatorColors) {
            {
                val gap = EntryTypeSelectionTokens.Gap.toPx()
                // One segment's width, matching Row's weight(1f) split. For example, 3 kinds,
                // 304px wide and an 8px gap give (304 - 16) / 3 = 96px.
                val indicatorWidth = (size.width - gap * (kindCount - 1)) / kindCount
                // A fractional progress puts the indicator between segments. For example, 1.5 with
                // 96px segments and an 8px gap gives 156px.
                val indicatorStart = selectionProgress.value * (indicatorWidth + gap)
                // The drawBehind canvas is not mirrored for RTL while the Row places segments
                // right to left, so the x position is flipped by hand to stay under the selected
                // tab.
                val startX = if (layoutDirection == LayoutDirection.Rtl) {
                    size.width - indicatorStart - indicatorWidth
                } else {
                    indicatorStart
                }
                drawRoundRect(
                    brush = Brush.linearGradient(
                        colors = selectedIndicatorColors,
                        start = Offset(startX, 0f),
                        end = Offset(startX + indicatorWidth, size.height),
                    ),
                    topLeft = Offset(startX, 0f),
                    size = Size(indicatorWidth, size.height),
                    cornerRadius = CornerRadius(EntryTypeSelectionTokens.CornerRadius.toPx()),
                )
            }
        }
        // Padding comes before drawBehind, so the drawn size excludes the 4dp inset and the
        // indicator lines up with the weighted boxes spaced by the same Gap.
        Row(
            modifier = Modifier
                .padding(4.dp)
                .drawBehind(selectionDraw),
            horizontalArrangement = Arrangement.spacedBy(EntryTypeSelectionTokens.Gap),
            verticalAlignment = Alignment.Top,
        ) {
            TransactionEntryKind.entries.forEach { item ->
                val isSelected = item == selected
                // Remembered per item so each Box keeps the same click lambda across
                // recompositions.
                val onClick = remember(onSelected, item) { { onSelected(item) } }
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .contentSelectable(
                            selected = isSelected,
                            role = Role.Tab,
                            onClick = onClick,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    val text = transactionKindLabel(item)
                    BasicText(
                        text = text,
                        style = LocalTextStyle.current.merge(
                            fontSize = 13.sp,
                            fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Medium,
                        ),
                        color = remember(selectionProgress, item, inactiveTextColor) {
                            ColorProducer {
                                // The weight is 1 at the item's own ordinal and falls to 0 one
                                // step away. For example, progress 0.25 gives item 0 a weight of
                                // 0.75 and item 1 a weight of 0.25.
                                androidx.compose.ui.graphics.lerp(
                                    inactiveTextColor,
                                    Color.White,
                                    (1f - kotlin.math.abs(selectionProgress.value - item.ordinal)).coerceIn(0f, 1f),
                                )
                            }
                        },
                    )
                }
            }
        }
    }
}
