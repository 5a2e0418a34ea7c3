/*
 * Produces a text color for one transaction kind, blending from the unselected color toward white
 * as the animated position approaches that kind's ordinal.
 */
package com.pridavio.monaura.feature.transaction

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorProducer
import androidx.compose.ui.graphics.lerp
import kotlin.math.abs

private class TransactionTypeColorProducer(
    private val position: State<Float>,
    private val kind: TransactionEntryKind,
    private val unselectedText: Color
) : ColorProducer {
    override fun invoke(): Color {
        // Progress is 1 at the kind's ordinal and falls to 0 one step away. For example, position
        // 1.25 gives 0.75 for ordinal 1, while ordinal 0 gets -0.25, which is clamped to 0.
        val progress = (1f - abs(position.value - kind.ordinal)).coerceIn(0f, 1f)
        // Because position.value is read on every call, each color follows the current position.
        return lerp(unselectedText, Color.White, progress)
    }
}
