package com.pridavio.monaura.feature.account

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CreditCard
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import com.pridavio.monaura.core.designsystem.MonauraSemanticColors
import com.pridavio.monaura.core.designsystem.fields.ActionGold

/**
 * Stateless content constants. Labels are resolved through stringResource at composition, so they
 * follow the current locale. These RowScope values fit Row-based slots such as button content.
 */
internal object AccountScreenComposables {
    val `lambda-1`: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.cancel)) }
    val `lambda-2`: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.retry)) }
    val `lambda-3`: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.close)) }
    val `lambda-4`: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.archive)) }
    val `lambda-5`: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.cancel)) }
    /**
     * Delete labels use the theme's error colour to mark the destructive choice.
     */
    val `lambda-6`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.delete), color = MaterialTheme.colorScheme.error)
    }
    val `lambda-7`: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.cancel)) }
    val `lambda-8`: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.cancel)) }
    val `lambda-9`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.delete), color = MaterialTheme.colorScheme.error)
    }
    val `lambda-10`: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.cancel)) }
    val `lambda-11`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.delete), color = MaterialTheme.colorScheme.error)
    }
    val `lambda-12`: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.cancel)) }
    /**
     * This label comes from the design system module's resources, not this feature's R.
     */
    val `lambda-13`: @Composable RowScope.() -> Unit = {
        Text(stringResource(com.pridavio.monaura.core.designsystem.R.string.online_icon_library))
    }
    /**
     * Uses the platform's android.R.string.ok, not this module's R.string.ok used below, so the
     * two labels can differ per locale.
     */
    val `lambda-14`: @Composable RowScope.() -> Unit = { Text(stringResource(android.R.string.ok)) }
    val `lambda-15`: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.ok)) }
    val `lambda-16`: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.ok)) }
    val `lambda-17`: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.retry)) }
    val `lambda-18`: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.retry)) }

    /**
     * These take no receiver, so they fit slots that are not Row-scoped, such as titles and text.
     */
    val `lambda-19`: @Composable () -> Unit = {
        Text(stringResource(R.string.archive_account_title))
    }
    val `lambda-20`: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            // contentDescription is null, so screen readers skip this card icon.
            Icon(Icons.Rounded.CreditCard, contentDescription = null, tint = ActionGold)
        }
    }
    /**
     * Renders nothing; passing it fills a slot while keeping it visually empty.
     */
    val `lambda-21`: @Composable () -> Unit = { }
    val `lambda-22`: @Composable () -> Unit = {
        Text(stringResource(R.string.transaction_delete_title))
    }
    val `lambda-23`: @Composable () -> Unit = {
        Text(stringResource(R.string.transaction_delete_message))
    }
    val `lambda-24`: @Composable () -> Unit = {
        Text(stringResource(R.string.transaction_edit))
    }
    val `lambda-25`: @Composable () -> Unit = {
        Text(stringResource(R.string.transaction_copy))
    }
    val `lambda-26`: @Composable () -> Unit = {
        Text(stringResource(R.string.delete), color = MaterialTheme.colorScheme.error)
    }
    /**
     * Unlike the card icon, this delete icon is announced using the remove string.
     */
    val `lambda-27`: @Composable () -> Unit = {
        Icon(Icons.Rounded.Delete, stringResource(R.string.remove), tint = MonauraSemanticColors.coral)
    }
    val `lambda-28`: @Composable () -> Unit = { Text(stringResource(R.string.action_failed)) }
    val `lambda-29`: @Composable () -> Unit = {
        Text(stringResource(R.string.currency_amounts_unchanged))
    }
    val `lambda-30`: @Composable () -> Unit = {
        Text(stringResource(R.string.currency_conversion_unavailable))
    }
    val `lambda-31`: @Composable () -> Unit = { Text(stringResource(R.string.action_failed)) }
    val `lambda-32`: @Composable () -> Unit = {
        Text(stringResource(R.string.image_load_failed))
    }
}
