/*
 * Holds the shared corner radius sizes for shapes.
 */
package com.pridavio.monaura.core.designsystem

import androidx.compose.ui.unit.dp

object MonauraRadii {
    val panel = 20.dp
    val control = 16.dp
    val finance = 27.dp
}
