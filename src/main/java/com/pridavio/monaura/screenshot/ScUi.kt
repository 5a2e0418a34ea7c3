/*
 * Holds the dp padding, spacing, touch and corner sizes for the screenshot pages.
 */
package com.pridavio.monaura.screenshot

import androidx.compose.ui.unit.dp

internal object ScUi {
    val inset = 20.dp
    val gap = 12.dp
    val touch = 48.dp
    val corner = 20.dp
}
