/*
 * Fixed sizes of the trend chart's amount axis, plot and bucket labels, in dp and sp.
 */
package com.pridavio.monaura.feature.main

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object StatisticsTrendAxis {
    val minimumWidth: Dp = 24.dp
    val labelGap: Dp = 6.dp
    val fontSize: TextUnit = 11.sp
    val plotHeight: Dp = 132.dp
    val labelHeight: Dp = 28.dp
}
