/*
 * Holds composable slot contents for the currency management screen as top-level values: a save
 * icon, error dialog title and detail texts, and button labels. Each val keeps one lambda
 * instance, so screens can pass the same content to Material3 slots without building a new lambda
 * at each call.
 */
package com.pridavio.monaura.feature.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Drawn at 18dp and tinted currencyGold; its content description lets screen readers announce the
 * save action.
 */
internal val saveIcon: @Composable () -> Unit = {
    Icon(
        Icons.Rounded.Check,
        contentDescription = stringResource(R.string.currency_save),
        modifier = Modifier.size(18.dp),
        tint = currencyGold,
    )
}
/**
 * Uses the platform's own ok string; the RowScope receiver lets it fill a button's content slot.
 */
internal val okText: @Composable RowScope.() -> Unit = { Text(stringResource(android.R.string.ok)) }
internal val errorTitle: @Composable () -> Unit = { Text(stringResource(R.string.currency_error_title)) }
internal val errorDetail: @Composable () -> Unit = { Text(stringResource(R.string.currency_error_detail)) }
internal val confirmText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.currency_confirm)) }
internal val cancelText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.currency_cancel)) }
internal val setBaseText: @Composable () -> Unit = { Text(stringResource(R.string.currency_set_base)) }
