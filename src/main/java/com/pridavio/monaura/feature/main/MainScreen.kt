package com.pridavio.monaura.feature.main

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import com.pridavio.monaura.core.designsystem.MonauraActionColors

/**
 * Composable getters read the current theme at each call, so colors follow theme changes.
 */
private val Gold
    @Composable
    get() = MaterialTheme.colorScheme.primary

private val DarkCard = Color(0xFF0E0D17)

private val DarkOutline
    @Composable
    get() = MaterialTheme.colorScheme.outlineVariant

/**
 * Infinite offsets resolve to the drawn bounds, so the gradient runs bottom-left to top-right at
 * any size.
 */
private val MainActionGradient
    @Composable
    get() =
        Brush.linearGradient(
            colors = listOf(MonauraActionColors.start, MonauraActionColors.end),
            start = Offset(0f, Float.POSITIVE_INFINITY),
            end = Offset(Float.POSITIVE_INFINITY, 0f),
        )
