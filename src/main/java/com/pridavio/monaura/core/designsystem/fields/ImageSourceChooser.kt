/*
 * Builds a two-step image selection flow: a choice dialog, then a system picker started through
 * one of two activity-result launchers, with an error dialog if starting it throws. Two saveable
 * booleans decide which dialog is on screen. The private launch helper clears the choice flag
 * before launching and raises the error flag on failure. Both launchers share one result callback,
 * which turns a null URI into a cancellation.
 */
package com.pridavio.monaura.core.designsystem.fields

import android.content.ActivityNotFoundException
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.res.stringResource
import com.pridavio.monaura.core.designsystem.R

/**
 * Shared "where does the image come from?" flow.
 *
 * Flow:
 * 1. The caller invokes the returned lambda to show a dialog with two choices:
 *    the photo picker (images only) and `OpenDocument` (any image type).
 * 2. The chosen option launches the matching system UI. If launching throws,
 *    an error dialog lets the user retry, which shows the choice dialog again.
 * 3. The chosen URI is fed into [onSelected]; cancelling any dialog or the
 *    system UI calls [onCancelled].
 */
@Composable
fun rememberImageSourceChooser(
    onSelected: (Uri) -> Unit,
    onCancelled: () -> Unit = {},
): () -> Unit {
    // rememberSaveable keeps both flags across configuration changes, so a dialog that was open is
    // shown again after recreation.
    val showPickerChoice = rememberSaveable { mutableStateOf(false) }
    val showLaunchError = rememberSaveable { mutableStateOf(false) }
    // The launchers register their callback once; reading these states lets that callback reach
    // the latest lambdas passed on recomposition rather than the first ones.
    val onSelectedState = rememberUpdatedState(onSelected)
    val onCancelledState = rememberUpdatedState(onCancelled)

    // Both contracts deliver null when the user backs out, so pressing back in the photo picker
    // ends in onCancelled, not onSelected.
    val onResult: (Uri?) -> Unit = { uri ->
        if (uri != null) onSelectedState.value(uri) else onCancelledState.value()
    }
    val photoPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
        onResult = onResult,
    )
    val fileOpener = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
        onResult = onResult,
    )

    // Only one flag is normally true at a time, because launch clears the choice flag before it
    // can set the error flag, and retry clears the error flag before it sets the choice flag.
    if (showPickerChoice.value) {
        AlertDialog(
            onDismissRequest = {
                showPickerChoice.value = false
                onCancelledState.value()
            },
            title = { Text(stringResource(R.string.image_source_title)) },
            text = {
                Column {
                    // Passing the state holders lets launch close this dialog and open the error
                    // dialog without any callback to this composable.
                    TextButton(
                        onClick = { launch(photoPicker, fileOpener, showPickerChoice, showLaunchError, useGallery = true) },
                    ) {
                        Text(stringResource(R.string.image_source_photos))
                    }
                    TextButton(
                        onClick = { launch(photoPicker, fileOpener, showPickerChoice, showLaunchError, useGallery = false) },
                    ) {
                        Text(stringResource(R.string.image_source_files))
                    }
                }
            },
            confirmButton = {},
            dismissButton = {
                TextButton(
                    onClick = {
                        showPickerChoice.value = false
                        onCancelledState.value()
                    },
                ) { Text(stringResource(android.R.string.cancel)) }
            },
        )
    }

    // Retry reopens the choice dialog rather than relaunching the same source, so the user can
    // switch to the source that may work.
    if (showLaunchError.value) {
        AlertDialog(
            onDismissRequest = {
                showLaunchError.value = false
                onCancelledState.value()
            },
            text = { Text(stringResource(R.string.image_source_failed)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        showLaunchError.value = false
                        showPickerChoice.value = true
                    },
                ) { Text(stringResource(R.string.image_source_retry)) }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showLaunchError.value = false
                        onCancelledState.value()
                    },
                ) { Text(stringResource(android.R.string.cancel)) }
            },
        )
    }

    // The returned lambda only makes the choice dialog visible; nothing launches until an option
    // is tapped.
    return {
        showPickerChoice.value = true
    }
}

private fun launch(
    photoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    fileOpener: ManagedActivityResultLauncher<Array<String>, Uri?>,
    showPickerChoice: androidx.compose.runtime.MutableState<Boolean>,
    showLaunchError: androidx.compose.runtime.MutableState<Boolean>,
    useGallery: Boolean,
) {
    // Closing the choice dialog first means it is gone whether the launch succeeds or throws,
    // leaving at most the error dialog.
    showPickerChoice.value = false
    try {
        if (useGallery) {
            // ImageOnly limits the picker to images and leaves out videos.
            photoPicker.launch(
                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
            )
        } else {
            // The MIME filter lets the document UI offer files of any image type.
            fileOpener.launch(arrayOf("image/*"))
        }
    } catch (_: ActivityNotFoundException) {
        // Nothing can handle the intent — surface an error so the user can
        // pick the other source instead of silently doing nothing.
        showLaunchError.value = true
    } catch (_: SecurityException) {
        // A permission failure while starting the intent is handled like a missing handler and
        // shows the same retry dialog.
        showLaunchError.value = true
    }
}
