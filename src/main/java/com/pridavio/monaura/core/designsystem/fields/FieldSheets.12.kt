package com.pridavio.monaura.core.designsystem.fields

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.pridavio.monaura.core.designsystem.ProUi
import com.pridavio.monaura.core.designsystem.R

// Content of the images sheet: the images box and, while open, an options dialog
// with two actions that are disabled while loading.
@Composable
private fun ColumnScope.imagesSheetContent(
    showDialog: MutableState<Boolean>,
    title: String,
    isLoading: Boolean,
    images: List<Any>,
    index: Int,
    ui: ProUi,
    maxCount: Int,
    onSelect: (Any) -> Unit,
    onAddImage: () -> Unit,
    onSelectImage: () -> Unit,
    onDeleteImage: () -> Unit,
    onDismiss: () -> Unit
) {
    // fillMaxWidth makes the constraints seen by the box content span the full available width.
    BoxWithConstraints(
        modifier = Modifier.fillMaxWidth()
    ) {
        // The box content gets the same showDialog state, so setting it to true there opens the
        // dialog below on the next recomposition.
        imagesSheetBoxContent(images, index, onDismiss, onAddImage, isLoading, ui, maxCount, showDialog, title, onSelect)
    }
    // The dialog is only composed while the flag is true. Clearing it removes the dialog rather
    // than hiding it.
    if (showDialog.value) {
        // Back, an outside tap and the dismiss button only clear showDialog. None of them calls
        // onDismiss, so closing the dialog leaves the sheet open.
        AlertDialog(
            onDismissRequest = { showDialog.value = false },
            confirmButton = alertConfirmContent,
            dismissButton = {
                TextButton(
                    onClick = { showDialog.value = false },
                    content = alertDismissLabel
                )
            },
            title = alertTitle,
            text = {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    TextButton(
                        enabled = !isLoading,
                        onClick = { imagesSheetFirstAction(onSelectImage, showDialog, ui, images) },
                        content = {
                            Text(text = stringResource(R.string.images_selector_sheet_options_select))
                        }
                    )
                    TextButton(
                        enabled = !isLoading,
                        onClick = { imagesSheetSecondAction(onDeleteImage, showDialog, ui, images) },
                        content = {
                            Text(text = stringResource(R.string.images_selector_sheet_options_delete))
                        }
                    )
                }
            }
        )
    }
}
