/*
 * Holds the reminder screen's fixed labels, titles and menu texts, each stored once as a property
 * so every caller reuses the same lambda instance. Each lambda reads its words through
 * stringResource when it is composed, so the text follows the current locale and configuration.
 * The lambdas with a RowScope receiver match the row-based content slots of Material3 buttons. The
 * ones without a receiver suit plain title, text and label slots.
 */
package com.pridavio.monaura.feature.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.pridavio.monaura.core.designsystem.MonauraSpacing

// Shared, state-free composable lambdas used by the reminder screen.
object ComposableSingletonsReminderScreenKt {

    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.reminder_retry))
    }

    /**
     * The icon has a null content description, so screen readers announce only the text. The
     * Spacer of MonauraSpacing.small keeps the icon and the text apart inside the row.
     */
    internal val deleteSlotLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Rounded.DeleteOutline, null)
        Spacer(Modifier.width(MonauraSpacing.small))
        Text(stringResource(R.string.reminder_delete_slot))
    }

    /**
     * Uses the same icon, spacer and text order as deleteSlotLabel, so the two buttons line up the
     * same way.
     */
    internal val addReminderLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Rounded.Add, null)
        Spacer(Modifier.width(MonauraSpacing.small))
        Text(stringResource(R.string.reminder_add))
    }

    internal val panelOpenSettingsLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.reminder_open_settings))
    }

    internal val timingSettingsLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.reminder_timing_action))
    }

    /**
     * Shows the same string as panelOpenSettingsLabel but is a separate instance, so either one
     * can be changed without affecting the other.
     */
    internal val dialogOpenSettingsLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.reminder_open_settings))
    }

    internal val permissionOkLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.tag_ok))
    }

    /**
     * Has no RowScope receiver because it fills a slot that is not laid out as a row.
     */
    internal val permissionTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.reminder_permission_title))
    }

    internal val permissionDetail: @Composable () -> Unit = {
        Text(stringResource(R.string.reminder_permission_detail))
    }

    internal val errorOkLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.tag_ok))
    }

    internal val errorTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.reminder_error))
    }

    internal val errorDetail: @Composable () -> Unit = {
        Text(stringResource(R.string.reminder_error_detail))
    }

    /**
     * The error colour is read from the current theme during composition, so it changes along with
     * the theme.
     */
    internal val deleteLabel: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.reminder_delete),
            color = MaterialTheme.colorScheme.error,
        )
    }

    internal val deleteCancelLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.reminder_cancel))
    }

    internal val saveLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.reminder_save))
    }

    internal val renameCancelLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.reminder_cancel))
    }

    internal val renameTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.reminder_rename))
    }

    internal val soundNameLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.reminder_sound_name))
    }

    /**
     * Uses the same string as renameTitle.
     */
    internal val renameMenuText: @Composable () -> Unit = {
        Text(stringResource(R.string.reminder_rename))
    }

    internal val deleteMenuText: @Composable () -> Unit = {
        Text(stringResource(R.string.reminder_delete))
    }
}
