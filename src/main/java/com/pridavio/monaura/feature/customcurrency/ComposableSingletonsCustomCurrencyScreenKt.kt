/*
 * Holds fixed composable lambdas for the custom currency screen: a progress row plus text labels,
 * titles and a message, each read from string resources. Every lambda is a val built once when the
 * object is first used, so each caller gets the same instance every time instead of a new lambda.
 * Values typed RowScope.() -> Unit fit content slots of that type, such as Material3 button
 * content. Plain () -> Unit values fit slots without a receiver, such as a dialog's title or text.
 */
package com.pridavio.monaura.feature.customcurrency

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsCustomCurrencyScreenKt {
    /**
     * The 12.dp spacing separates the spinner from the message, and vertical centering lines the
     * 20.dp spinner up with the text line.
     */
    internal val processingRow: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            Text(text = stringResource(id = R.string.custom_currency_processing))
        }
    }

    /**
     * Drawn in the theme's error color, as restoreLabel is, while the cancel labels keep the
     * default content color.
     */
    internal val resetLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.custom_currency_reset),
            color = MaterialTheme.colorScheme.error,
        )
    }

    /**
     * Shows the same string as restoreCancelLabel, but the two are separate values.
     */
    internal val resetCancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.custom_currency_cancel))
    }

    internal val resetAllTitle: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.custom_currency_reset_all_title))
    }

    internal val resetAllMessage: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.custom_currency_reset_all_message))
    }

    internal val restoreLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.custom_currency_restore),
            color = MaterialTheme.colorScheme.error,
        )
    }

    internal val restoreCancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.custom_currency_cancel))
    }

    internal val restoreTitle: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.custom_currency_restore_title))
    }

    /**
     * Reads the platform's android.R.string.ok, not an app string, so its text comes from the
     * system's own translation.
     */
    internal val okLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = android.R.string.ok))
    }

    internal val errorTitle: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.custom_currency_error))
    }

    /**
     * This label and subjectRetryLabel set no color, so Text takes the content color of the slot
     * it is placed in.
     */
    internal val modelDownloadLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.custom_currency_model_download))
    }

    internal val subjectRetryLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.custom_currency_subject_retry))
    }
}
