/*
 * Shows the reminder settings screen. The screen reads a state flow from ReminderViewModel and
 * writes back through save() with a copied settings object. Turning reminders off saves at once.
 * Turning them on goes through authorize, which may first ask for the notification permission
 * through an activity-result launcher, with pendingScope holding the request while it is open.
 * Both switches are disabled while the state reports busy, and the private row, label and divider
 * helpers set the layout.
 */
package com.pridavio.monaura.feature.settings

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@Composable
fun ReminderRoute(
    modifier: Modifier = Modifier,
    viewModel: ReminderViewModel = hiltViewModel(),
) {
    val context = LocalContext.current
    // The lifecycle-aware collection stops reading the flow while the screen is below the started
    // state. Each new state recomposes the switches from settings, snapshot and busy.
    val uiState by viewModel.state.collectAsStateWithLifecycle()
    // This value is non-null only while a permission request started by authorize is waiting for
    // its result. It is kept across recompositions but not across process death.
    var pendingScope by remember { mutableStateOf<String?>(null) }

    // The result callback reads uiState when the result arrives, so it saves the settings current
    // at that moment, not the ones from when the request started.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted && pendingScope != null) {
            viewModel.save(uiState.settings.copy(enabled = true))
        }
        // pendingScope is cleared whether the request was granted or denied. If it is denied,
        // nothing is saved and the switch stays off, because settings.enabled never changed.
        pendingScope = null
    }

    // Turning a reminder on first makes sure notifications may be posted.
    fun authorize(scope: String) {
        // pendingScope is set before the check so that the launcher callback can see a request is
        // in progress.
        pendingScope = scope
        // The runtime check only applies from API 33 onward. For example, on API 32, SDK_INT 32 <
        // 33 short-circuits to true, and the save happens without any prompt.
        val granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        if (granted) {
            viewModel.save(uiState.settings.copy(enabled = true))
            pendingScope = null
        } else {
            // The save is deferred to the launcher callback, so the switch only flips once the
            // user grants the permission.
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    val settings = uiState.settings
    val snapshot = uiState.snapshot

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
    ) {
        ReminderPanel {
            ReminderToggle(
                icon = Icons.Outlined.Notifications,
                title = stringResource(R.string.reminder_enable),
                detail = stringResource(R.string.reminder_enable_detail),
                checked = settings.enabled,
                enabled = !uiState.busy,
                onCheckedChange = { checked ->
                    if (checked) {
                        authorize("global")
                    } else {
                        // Turning reminders off needs no permission and saves the copied settings
                        // directly.
                        viewModel.save(settings.copy(enabled = false))
                    }
                },
            )
            ReminderDivider()
            ReminderToggle(
                icon = Icons.Outlined.CheckCircle,
                title = stringResource(R.string.reminder_skip),
                detail = stringResource(
                    if (settings.skipRecordedToday && snapshot.recordedToday) {
                        R.string.reminder_skipped_detail
                    } else {
                        R.string.reminder_skip_detail
                    },
                ),
                checked = settings.skipRecordedToday,
                enabled = !uiState.busy,
                onCheckedChange = { skip -> viewModel.save(settings.copy(skipRecordedToday = skip)) },
            )
        }
    }
}

/**
 * This thin wrapper passes every argument to SwitchRow unchanged, and the icon becomes
 * leadingIcon.
 */
@Composable
private fun ReminderToggle(
    icon: ImageVector,
    title: String,
    detail: String,
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    SwitchRow(
        title = title,
        detail = detail,
        leadingIcon = icon,
        checked = checked,
        enabled = enabled,
        onCheckedChange = onCheckedChange,
    )
}

@Composable
private fun ReminderDetailRow(
    icon: ImageVector,
    title: String,
    detail: String,
    onClick: () -> Unit,
    enabled: Boolean,
    readOnly: Boolean = false,
) {
    // In read-only mode the Column has no clickable modifier, so onClick and enabled are ignored.
    // Inside a Column, the icon and text that ReminderRowLabel emits stack vertically instead of
    // sitting side by side.
    if (readOnly) {
        // Status display rather than a button: a non-interactive column.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 64.dp)
                .padding(
                    start = dimens.listRowStartPadding,
                    end = dimens.listRowEndPadding,
                    top = dimens.listRowVerticalPadding,
                    bottom = dimens.listRowVerticalPadding,
                ),
        ) {
            ReminderRowLabel(icon, title, detail)
        }
    } else {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 64.dp)
                .clickable(enabled = enabled, onClick = onClick)
                .padding(
                    start = dimens.listRowStartPadding,
                    end = dimens.listRowEndPadding,
                    top = dimens.listRowVerticalPadding,
                    bottom = dimens.listRowVerticalPadding,
                ),
            horizontalArrangement = Arrangement.spacedBy(dimens.standardSpacing),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the text column take the width left after the icon and spacing, so
            // long titles wrap instead of pushing the row wider.
            ReminderRowLabel(icon, title, detail, modifier = Modifier.weight(1f))
        }
    }
}

/**
 * Every detail row shares the same vector-icon + title + detail layout.
 * [dimmed] switches the icon and title to the muted tone.
 */
@Composable
private fun ReminderRowLabel(
    icon: ImageVector,
    title: String,
    detail: String,
    modifier: Modifier = Modifier,
    dimmed: Boolean = false,
) {
    // The muted tone applies only to the icon and title. The detail line is always muted, whatever
    // dimmed is set to.
    val color = if (dimmed) MonauraColors.TextMuted else MonauraColors.Text

    // The icon is drawn with no content description, so accessibility services read only the title
    // and detail text.
    Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(dimens.monauraIndicator))
    Column(modifier = modifier) {
        Text(text = title, style = MonauraTheme.typography.listTitle.copy(color = color))
        Text(
            text = detail,
            style = MonauraTheme.typography.captionBody.copy(color = MonauraColors.TextMuted),
        )
    }
}

@Composable
private fun ReminderDivider() {
    // This hairline separates the two toggles inside the panel.
    HorizontalDivider(color = MonauraColors.HairlineBorder, thickness = dimens.thinBorder)
}
