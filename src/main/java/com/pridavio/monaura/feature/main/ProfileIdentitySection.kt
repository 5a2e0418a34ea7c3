/*
 * Shows the profile's name, avatar and member-since date as one clickable row and, while the view
 * model reports editing, an editor dialog for name and photo. State flows one way from
 * ProfileIdentityViewModel's state into the UI, and each user action (edit, name, import,
 * removePhoto, save, cancel, dismissError, reload) goes back to that view model. The row reads the
 * saved identity, while the editor reads separate name and avatar fields of the state. Errors show
 * inline in the editor when it is open and otherwise in a standalone retry dialog.
 */
package com.pridavio.monaura.feature.main

import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pridavio.monaura.core.designsystem.contentClickable
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

// Profile name and avatar at the top of the profile tab; a tap opens the editor.
@Composable
internal fun ProfileIdentitySection(earliestCreatedAt: Instant?, preferencesRevision: Int) {
    val context = LocalContext.current
    // The initializer runs only when no view model of this type exists yet for the owner, so
    // earliestCreatedAt is captured once at creation and later values are not passed in; the store
    // gets the application context, not the composition's context.
    val viewModel: ProfileIdentityViewModel = viewModel {
        ProfileIdentityViewModel(ProfileIdentityStore(context.applicationContext), earliestCreatedAt, null)
    }
    val state by viewModel.state.collectAsStateWithLifecycle()
    // A changed preferences revision (restore, reset) reloads the stored identity.
    LaunchedEffect(preferencesRevision) { if (preferencesRevision > 0) viewModel.reload(force = true) }
    // The picker yields null when the user backs out, and then nothing is imported.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri?.let(viewModel::import)
    }
    // A blank name such as three spaces falls back to the default profile label.
    val name = state.identity.name.ifBlank { stringResource(R.string.main_default_profile) }
    Row(
        Modifier
            .fillMaxWidth()
            .contentClickable(label = stringResource(R.string.profile_edit), onClick = viewModel::edit),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ProfileAvatar(state.identity.avatar)
        Column {
            Text(name, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            // With no member-since date the subtitle shows the loading label while work is running
            // and the local-profile label otherwise.
            val since = state.identity.memberSince
            Text(
                if (since == null) {
                    stringResource(if (state.working) R.string.profile_loading else R.string.profile_local)
                } else {
                    // An Instant carries no zone, so the formatter needs withZone to format it;
                    // for example 23:30 UTC on a month's last day prints as the next day under a
                    // UTC+2 system zone.
                    DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withZone(ZoneId.systemDefault()).format(since)
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
        }
    }
    // The editor takes precedence: while editing, an error shows inline, and the standalone error
    // dialog below appears only when not editing.
    if (state.editing) {
        AlertDialog(
            onDismissRequest = viewModel::cancel,
            title = { Text(stringResource(R.string.profile_edit_for, name)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Reads state.avatar, a field separate from the state.identity.avatar that the
                    // row above shows.
                    ProfileAvatar(state.avatar)
                    Row {
                        TextButton(onClick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }) {
                            Text(stringResource(R.string.profile_choose))
                        }
                        if (state.avatar != null) {
                            TextButton(onClick = viewModel::removePhoto) { Text(stringResource(R.string.profile_remove)) }
                        }
                    }
                    OutlinedTextField(
                        value = state.name,
                        onValueChange = viewModel::name,
                        label = { Text(stringResource(R.string.profile_name)) },
                        singleLine = true,
                    )
                    if (state.error) Text(stringResource(R.string.profile_error), color = MaterialTheme.colorScheme.error)
                }
            },
            confirmButton = {
                TextButton(onClick = viewModel::save, enabled = !state.working) { Text(stringResource(R.string.profile_save)) }
            },
            dismissButton = { TextButton(onClick = viewModel::cancel) { Text(stringResource(R.string.profile_cancel)) } },
        )
    } else if (state.error) {
        // Retry first dismisses the error and then forces a reload; OK only dismisses it.
        AlertDialog(
            onDismissRequest = viewModel::dismissError,
            text = { Text(stringResource(R.string.profile_error)) },
            confirmButton = {
                TextButton(onClick = { viewModel.dismissError(); viewModel.reload(force = true) }) {
                    Text(stringResource(R.string.profile_retry))
                }
            },
            dismissButton = { TextButton(onClick = viewModel::dismissError) { Text(stringResource(R.string.profile_ok)) } },
        )
    }
}

@Composable
private fun ProfileAvatar(path: String?) {
    // Keyed on path, so the file is decoded again only when the path changes; a null path, an
    // undecodable file or a thrown exception all leave bitmap null and show the placeholder icon.
    val bitmap = remember(path) { path?.let { runCatching { BitmapFactory.decodeFile(it) }.getOrNull() } }
    if (bitmap != null) {
        // Crop scales the image to fill the 56 dp square before the circle clip, so a non-square
        // photo loses its edges rather than showing bands.
        Image(bitmap.asImageBitmap(), null, Modifier.size(56.dp).clip(CircleShape), contentScale = ContentScale.Crop)
    } else {
        Icon(Icons.Rounded.Person, null, Modifier.size(56.dp), tint = Gold)
    }
}
