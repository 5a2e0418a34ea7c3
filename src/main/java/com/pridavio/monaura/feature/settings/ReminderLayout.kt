/*
 * Keeps the reminder sheet's fixed dp and sp sizes in one object, beside two stacking tests that
 * read width and font scale and a tint alpha that depends on dark mode.
 */
package com.pridavio.monaura.feature.settings

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Shared layout measurements for the reminder sheet. */
object ReminderLayout {
    val touchTarget = 48.dp
    val header = 64.dp
    val sectionGap = 10.dp
    val heroPadding = 18.dp
    val timeTopPadding = 16.dp
    val timeBottomPadding = 8.dp
    val timeGap = 4.dp
    val rowPadding = 14.dp
    val rowContent = 46.dp
    val soundContent = 52.dp
    val dividerInset = 68.dp
    /**
     * Derived from touchTarget, 48 − 8 gives 40.dp and largeIcon gives 52.dp, so changing
     * touchTarget resizes both icons.
     */
    val icon = touchTarget - 8.dp
    val largeIcon = touchTarget + 4.dp
    val iconGlyph = 14.dp
    val border = 0.8.dp
    val editorTime = 42.sp
    val summaryTime = 34.sp
    val accessibleTime = 32.sp
    val sectionFont = 10.sp
    val sectionLine = 14.sp
    val sectionTracking = 1.2.sp

    /**
     * Both tests are strict: at 360 dp and scale 1.30 this returns false, while at 359 dp it
     * returns true.
     */
    fun stackSummary(widthDp: Int, fontScale: Float): Boolean =
        widthDp < 360 || fontScale > 1.30f

    /**
     * Width alone stacks only when custom is true; at 320 dp with custom false and scale 1.0 this
     * returns false.
     */
    fun stackSoundActions(widthDp: Int, fontScale: Float, custom: Boolean): Boolean =
        fontScale > 1.30f || (custom && widthDp < 360)

    fun selectionAlpha(dark: Boolean): Float = if (dark) 0.18f else 0.12f

    const val sheetHeight = 0.94f
}
