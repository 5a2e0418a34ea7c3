/*
 * Fixed bottom-bar sizes; contentPadding sums them with 20.dp, giving 184.dp.
 */
package com.pridavio.monaura.feature.main

import androidx.compose.ui.unit.dp

internal object MainNavigationTokens {
    val barHeight = 80.dp
    val actionGap = 28.dp
    val actionSize = 56.dp
    val contentPadding = barHeight + actionGap + actionSize + 20.dp
}
