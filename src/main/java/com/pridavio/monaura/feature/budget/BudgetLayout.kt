/*
 * Keeps shared dp spacing and sp text sizes in one place so the budget screens use consistent
 * measurements.
 */
package com.pridavio.monaura.feature.budget

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Spacing and type sizes for the budget screens.
 */
internal object BudgetLayout {
    val pageInset = 20.dp
    val sectionGap = 16.dp
    val rowGap = 12.dp
    val formInset = 14.dp
    val formGap = 12.dp
    val formHeadingGap = 10.dp
    val fieldGap = 4.dp
    /**
     * 48.dp matches the common minimum touch-target size.
     */
    val touch = 48.dp
    val choiceRadius = 8.dp
    val sliderMinimumWidth = 90.dp
    val amountSize = 26.sp
    val formAmountSize = 22.sp
    val formHeadingSize = 10.sp
    val formHeadingTracking = 1.25.sp
    val choiceSize = 12.sp
    val fieldSize = 15.sp
}
