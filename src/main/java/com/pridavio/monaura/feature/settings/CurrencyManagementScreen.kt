package com.pridavio.monaura.feature.settings

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal val currencyGold: Color
    @Composable get() = MaterialTheme.colorScheme.primary
