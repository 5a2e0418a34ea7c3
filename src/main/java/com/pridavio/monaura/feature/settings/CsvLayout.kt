/*
 * Fixed dp values for row padding and height, divider inset, touch target and the processing
 * indicator's padding and size.
 */
package com.pridavio.monaura.feature.settings

import androidx.compose.ui.unit.dp

/** Compact spacing for the CSV screen. */
internal object CsvLayout {
    val rowPadding = 14.dp
    val rowHeight = 66.dp
    /**
     * Same 66 dp as rowHeight.
     */
    val ruleDividerInset = 66.dp
    val heroPadding = 18.dp
    val sectionGap = 12.dp
    val touchTarget = 44.dp
    val processingHorizontal = 28.dp
    val processingVertical = 22.dp
    val processingIndicator = 24.dp
}
