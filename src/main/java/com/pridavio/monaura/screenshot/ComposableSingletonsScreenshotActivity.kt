/*
 * Holds two row-scoped composable lambdas as single shared values. Each renders one localized
 * string as button content: an unlock-first label and a retry label.
 */
package com.pridavio.monaura.screenshot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pridavio.monaura.R

internal val unlockFirstText: @Composable RowScope.() -> Unit = 
    @Composable {
        Text(stringResource(R.string.sc_unlock_first))
    }

internal val retryButtonText: @Composable RowScope.() -> Unit = 
    @Composable {
        Text(stringResource(R.string.sc_retry))
    }
