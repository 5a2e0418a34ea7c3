package com.pridavio.monaura.feature.settings

import androidx.compose.ui.unit.sp

/** Compact type sizes for the CSV screen. */
internal object CsvType {
    /**
     * Sizes run from the 28sp amount down to 10sp preview text.
     */
    val hero = 20.sp
    val amount = 28.sp
    val metric = 23.sp
    val rule = 13.sp
    val body = 12.sp
    val caption = 11.sp
    val preview = 10.sp
}
