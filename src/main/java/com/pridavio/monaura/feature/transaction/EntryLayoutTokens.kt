/*
 * Holds fixed text sizes, heights, spacing and limits for the transaction entry layout, as Compose
 * sp and dp values and plain constants.
 */
package com.pridavio.monaura.feature.transaction

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object EntryLayoutTokens {
    val amountSize = 42.sp
    val longAmountSize = 26.sp
    const val inlineAmountCharacters = 14
    const val controlFontScaleLimit = 1.3f
    const val categoryRowEagerLimit = 12
    val verticalTransferMinimumHeight = 400.dp
    val keypadMinimumHeight = 48.dp
    val keypadRowSpacing = 6.dp
    val classicStageMaximumHeight = 180.dp
    val fallingStageMaximumHeight = 300.dp
}
