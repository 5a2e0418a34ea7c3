/*
 * Shows a modal dialog that follows an update package through the downloading, verifying, ready
 * and failed states passed in by the caller, and then installs the finished file. When a ready
 * file shows up while the dialog is visible, it checks whether the app may request package
 * installs. If it may, it verifies the file again off the main thread and hands a FileProvider URI
 * to the system installer. If not, the confirm button opens the unknown-sources settings screen,
 * and that screen's result starts the install flow again. Flags keyed to the downloaded file's
 * path survive recreation, so the installer opens automatically once per file. Failures keep the
 * dialog open with a specific message, and a browser link to the download page is offered as a
 * fallback.
 */
package com.pridavio.monaura

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.text.format.Formatter
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.pridavio.monaura.core.designsystem.MonauraDialogSystemBars
import com.pridavio.monaura.update.ChinaTransferState
import com.pridavio.monaura.update.ChinaUpdateTransfer
import com.pridavio.monaura.update.InvalidUpdate
import com.pridavio.monaura.update.UpdateDownloadFailure
import com.pridavio.monaura.update.chinaDownloadPage
import com.pridavio.monaura.update.verifyBytes
import com.pridavio.monaura.update.verifyChinaPackage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The early return for a hidden dialog comes after the launchers and the effect are set up, so
 * remembered state and pending results are kept while the dialog is hidden.
 */
@Composable
internal fun ChinaUpdateTransferDialog(
    transfer: ChinaUpdateTransfer,
    state: ChinaTransferState,
    language: String,
    visible: Boolean,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The coroutine in openInstaller reads this holder after verification, so it sees the latest
    // visible value rather than the one captured when it was launched.
    val currentSession = rememberUpdatedState(visible)
    val ready = state as? ChinaTransferState.Ready
    val downloadedPath = ready?.file?.path
    // Keyed on the file path, so a new download resets this to false; being saveable, it keeps a
    // recreated activity from opening the installer a second time for the same file.
    val installAttempted = rememberSaveable(downloadedPath) { mutableStateOf(false) }
    // Set to true only by the permission result when access was granted; because it is a key of
    // the effect below, that change makes the effect run again.
    val installRequested = rememberSaveable(downloadedPath) { mutableStateOf(false) }
    val returnedFromInstaller = rememberSaveable(downloadedPath) { mutableStateOf(false) }
    // Plain remember, not saveable, so it does not survive activity recreation; it blocks
    // overlapping launches and disables the buttons and outside dismissal.
    val openingInstaller = remember { mutableStateOf(false) }
    val installerFailed = remember { mutableStateOf(false) }
    val browserFailed = remember { mutableStateOf(false) }
    val canInstall = remember { mutableStateOf(context.packageManager.canRequestPackageInstalls()) }
    // Every result code counts as a return from the installer, so the ready text changes to the
    // returned message whatever the installer reported.
    val installer = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        returnedFromInstaller.value = true
        openingInstaller.value = false
    }
    val openInstaller = {
        val releaseFile = ready
        if (releaseFile != null && !openingInstaller.value) {
            // Runs in the composition's scope, so leaving composition cancels it; that
            // cancellation arrives as the rethrown CancellationException below.
            scope.launch {
                openingInstaller.value = true
                try {
                    try {
                        // Both checks run on the IO dispatcher; an InvalidUpdate thrown anywhere
                        // in this block discards the file instead of reporting an installer
                        // failure.
                        withContext(Dispatchers.IO) {
                            verifyBytes(releaseFile.file, releaseFile.release)
                            verifyChinaPackage(context, releaseFile.file, releaseFile.release)
                        }
                        // The dialog may have been hidden while the package was being verified.
                        if (!currentSession.value) return@launch
                        // The authority is the package name plus .updateprovider; a file outside
                        // the roots that provider exposes makes getUriForFile throw, which lands
                        // in the generic catch.
                        val uri = FileProvider.getUriForFile(
                            context,
                            "${context.packageName}.updateprovider",
                            releaseFile.file,
                        )
                        val intent = Intent(Intent.ACTION_VIEW)
                            .setDataAndType(uri, "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        // Putting the URI in clipData as well lets the read grant from the flag
                        // reach the installer activity.
                        intent.clipData = ClipData.newRawUri("App update", uri)
                        // EXTRA_RETURN_RESULT asks the installer to return a result, which reaches
                        // the installer callback above.
                        installer.launch(intent.putExtra(Intent.EXTRA_RETURN_RESULT, true))
                        // Cleared only after launch succeeds, so an earlier failure message stays
                        // until a launch actually goes through.
                        installerFailed.value = false
                    } catch (error: CancellationException) {
                        // Rethrown so that cancellation is not caught by the Exception branch and
                        // shown as an installer failure.
                        throw error
                    } catch (error: InvalidUpdate) {
                        // A package that fails verification is deleted and the release is handed
                        // to transfer.reject.
                        releaseFile.file.delete()
                        transfer.reject(releaseFile.release)
                    } catch (error: Exception) {
                        // Any other error, such as no activity handling the intent or a
                        // FileProvider error, switches the ready text to the installer-failed
                        // message.
                        installerFailed.value = true
                    }
                } finally {
                    // Also runs on the early return for a hidden dialog, so the buttons are always
                    // enabled again.
                    openingInstaller.value = false
                }
            }
        }
    }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Read again because the user may or may not have granted access on the settings screen.
        canInstall.value = context.packageManager.canRequestPackageInstalls()
        installRequested.value = canInstall.value
    }
    LaunchedEffect(ready?.file, visible, installRequested.value) {
        if (visible) canInstall.value = context.packageManager.canRequestPackageInstalls()
        // Example: the first visible Ready with permission sets installAttempted and opens the
        // installer. Without permission nothing opens, until a granted settings result sets
        // installRequested; the effect then runs again, passes the second condition, resets the
        // flag and opens the installer.
        if (visible && ready != null && (!installAttempted.value || installRequested.value)) {
            installAttempted.value = true
            installRequested.value = false
            if (canInstall.value) {
                openInstaller()
            }
        }
    }
    val downloading = state as? ChinaTransferState.Downloading
    val failed = state as? ChinaTransferState.Failed
    // Hiding the dialog only stops drawing it; the transfer is not cancelled here.
    if (!visible) return
    // Outside taps are ignored while the installer is being opened; otherwise they cancel the
    // transfer.
    AlertDialog(
        onDismissRequest = { if (!openingInstaller.value) transfer.cancel() },
        title = {
            MonauraDialogSystemBars()
            Text(
                stringResource(
                    when (state) {
                        is ChinaTransferState.Downloading -> R.string.china_update_downloading
                        is ChinaTransferState.Verifying -> R.string.china_update_verifying
                        is ChinaTransferState.Ready -> R.string.china_update_ready
                        else -> R.string.china_update_download_failed
                    },
                ),
            )
        },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 360.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                if (downloading != null) {
                    // Example: 5 MB received of a 20 MB package gives 0.25, shown as 25%; coerceIn
                    // caps the value at 1 if more bytes arrive than expected.
                    val fraction = (downloading.bytes.toFloat() / downloading.release.apk.bytes)
                        .coerceIn(0f, 1f)
                    LinearProgressIndicator(progress = { fraction }, modifier = Modifier.fillMaxWidth())
                    Text(
                        stringResource(
                            R.string.china_update_progress,
                            (fraction * 100).toInt(),
                            Formatter.formatShortFileSize(context, downloading.bytes),
                            Formatter.formatShortFileSize(context, downloading.release.apk.bytes),
                        ),
                    )
                } else if (state is ChinaTransferState.Verifying) {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                    Text(stringResource(R.string.china_update_verifying_detail))
                } else if (ready != null) {
                    Text(
                        stringResource(
                            when {
                                // Checked in order: an installer failure takes priority over a
                                // missing permission, which takes priority over the
                                // returned-from-installer text.
                                installerFailed.value -> R.string.china_update_installer_failed
                                !canInstall.value -> R.string.china_update_permission_detail
                                returnedFromInstaller.value -> R.string.china_update_install_returned
                                else -> R.string.china_update_ready_detail
                            },
                        ),
                    )
                } else if (failed != null) {
                    Text(
                        stringResource(
                            when (failed.reason) {
                                // The when has no else, so these branches must cover every
                                // UpdateDownloadFailure value for it to compile.
                                UpdateDownloadFailure.NETWORK -> R.string.china_update_download_network
                                UpdateDownloadFailure.STORAGE -> R.string.china_update_download_storage
                                UpdateDownloadFailure.INVALID_PACKAGE -> R.string.china_update_download_invalid
                            },
                        ),
                    )
                }
                if (browserFailed.value) {
                    Text(stringResource(R.string.china_update_browser_detail))
                }
                // The download-page link is offered only once a transfer has ended, whether it
                // failed or is ready.
                if (failed != null || ready != null) {
                    TextButton(
                        onClick = {
                            try {
                                context.startActivity(
                                    Intent(Intent.ACTION_VIEW, Uri.parse(chinaDownloadPage(language))),
                                )
                                browserFailed.value = false
                            } catch (error: Throwable) {
                                browserFailed.value = true
                            }
                        },
                    ) { Text(stringResource(R.string.china_update_browser_title)) }
                }
            }
        },
        confirmButton = {
            if (failed != null) {
                // Retry restarts the transfer for the same release that failed.
                TextButton(onClick = { transfer.start(failed.release) }) {
                    Text(stringResource(R.string.china_update_retry))
                }
            }
            if (ready != null) {
                TextButton(
                    enabled = !openingInstaller.value,
                    onClick = {
                        canInstall.value = context.packageManager.canRequestPackageInstalls()
                        if (canInstall.value) {
                            openInstaller()
                        } else {
                            try {
                                // Opens the unknown-sources screen for this package only; the
                                // permission launcher's callback handles the result.
                                permission.launch(
                                    Intent(
                                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                        Uri.parse("package:${context.packageName}"),
                                    ),
                                )
                            } catch (error: Throwable) {
                                // If the settings screen cannot be opened, the installer-failed
                                // message is shown.
                                installerFailed.value = true
                            }
                        }
                    },
                ) {
                    Text(
                        stringResource(
                            if (canInstall.value) R.string.china_update_install
                            else R.string.china_update_allow_install,
                        ),
                    )
                }
            }
        },
        dismissButton = {
            TextButton(enabled = !openingInstaller.value, onClick = transfer::cancel) {
                Text(
                    stringResource(
                        if (downloading == null && state !is ChinaTransferState.Verifying) {
                            R.string.china_update_close
                        } else {
                            R.string.china_update_cancel_download
                        },
                    ),
                )
            }
        },
        containerColor = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp,
    )
}
