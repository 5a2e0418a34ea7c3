/*
 * Collects reusable composable lambdas for the account feature: text labels for button rows,
 * dialog titles and messages, menu item labels and icons. The RowScope-receiver lambdas fit row
 * content slots such as Material 3 buttons, while the plain lambdas fit title, text, icon or
 * leading-content slots. Each string is read with stringResource during composition, so it follows
 * the current locale and configuration. Because every lambda is a val of one object, callers pass
 * the same instance to a slot on each recomposition.
 */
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

internal object AccountScreenComposables {
    /**
     * cancelLabel, deleteCancelLabel, cancelButtonLabel, dismissLabel, dialogCancelLabel and
     * cancelActionLabel all show the same cancel string, so changing the text here does not change
     * the others.
     */
    val cancelLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.cancel)) }
    val retryLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.retry)) }
    val closeLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.close)) }
    val archiveLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.archive)) }
    val deleteCancelLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.cancel)) }
    /**
     * The delete text takes the theme's error color to mark a destructive confirm action, as do
     * deleteLabel, deleteButtonLabel and deleteTransactionLabel.
     */
    val deleteConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.delete), color = MaterialTheme.colorScheme.error)
    }
    val cancelButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.cancel)) }
    val dismissLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.cancel)) }
    val deleteLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.delete), color = MaterialTheme.colorScheme.error)
    }
    val dialogCancelLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.cancel)) }
    val deleteButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.delete), color = MaterialTheme.colorScheme.error)
    }
    val cancelActionLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.cancel)) }
    /**
     * Reads its string from the design system module's resources, not from the account feature's
     * R.
     */
    val onlineIconLibraryLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(com.pridavio.monaura.core.designsystem.R.string.online_icon_library))
    }
    /**
     * Uses the platform's own OK string, whereas errorOkLabel and noticeOkLabel use the app's
     * R.string.ok.
     */
    val systemOkLabel: @Composable RowScope.() -> Unit = { Text(stringResource(android.R.string.ok)) }
    val errorOkLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.ok)) }
    val noticeOkLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.ok)) }
    val retryButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.retry)) }
    val retryActionLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.retry)) }

    val archiveAccountTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.archive_account_title))
    }
    /**
     * The Box centers the card icon in its slot, and the null content description marks the icon
     * as decorative for accessibility services.
     */
    val cardIcon: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            Icon(Icons.Rounded.CreditCard, contentDescription = null, tint = ActionGold)
        }
    }
    /**
     * Emits nothing, for a required composable parameter that has no content.
     */
    val emptyContent: @Composable () -> Unit = { }
    val deleteTransactionTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.transaction_delete_title))
    }
    val deleteTransactionMessage: @Composable () -> Unit = {
        Text(stringResource(R.string.transaction_delete_message))
    }
    val editTransactionLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.transaction_edit))
    }
    val copyTransactionLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.transaction_copy))
    }
    val deleteTransactionLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.delete), color = MaterialTheme.colorScheme.error)
    }
    /**
     * Unlike cardIcon, this icon has a content description, so screen readers announce the remove
     * string; it is tinted with the coral semantic color.
     */
    val removeIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Delete, stringResource(R.string.remove), tint = MonauraSemanticColors.coral)
    }
    val actionFailedText: @Composable () -> Unit = { Text(stringResource(R.string.action_failed)) }
    val amountsUnchangedText: @Composable () -> Unit = {
        Text(stringResource(R.string.currency_amounts_unchanged))
    }
    val conversionUnavailableText: @Composable () -> Unit = {
        Text(stringResource(R.string.currency_conversion_unavailable))
    }
    /**
     * Shows the same action_failed text as actionFailedText, but through a separate reference.
     */
    val actionFailedMessage: @Composable () -> Unit = { Text(stringResource(R.string.action_failed)) }
    val imageLoadFailedText: @Composable () -> Unit = {
        Text(stringResource(R.string.image_load_failed))
    }
}
