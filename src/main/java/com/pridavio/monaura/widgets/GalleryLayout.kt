package com.pridavio.monaura.widgets

import androidx.compose.ui.unit.dp

/** Spacing values for the widget gallery. */
internal object GalleryLayout {
    /**
     * All values are dp, so gallery spacing scales with screen density.
     */
    val inset = 20.dp
    val top = 10.dp
    val bottom = 40.dp
    val previewGap = 24.dp
    val sectionGap = 20.dp
    val headingGap = 6.dp
    val captionGap = 10.dp
}
