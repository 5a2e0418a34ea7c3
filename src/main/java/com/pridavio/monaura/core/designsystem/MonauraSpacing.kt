/*
 * Holds the fixed spacing scale, running from 4 dp up to 34 dp.
 */
package com.pridavio.monaura.core.designsystem

import androidx.compose.ui.unit.dp

object MonauraSpacing {
    val xSmall = 4.dp
    val small = 8.dp
    val medium = 12.dp
    val regular = 16.dp
    val page = 20.dp
    val section = 24.dp
    val bottomSafe = 34.dp
}
