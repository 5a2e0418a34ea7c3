/*
 * Connects an update checker and an APK transfer to Compose dialogs and returns the action that
 * the settings screen uses for manual checks. DistributionUpdateHost gets a keyed view model and
 * hands its checker and transfer to ChinaUpdateHost. ChinaUpdateHost tracks whether the lifecycle
 * is resumed and runs automatic checks while it is. It then shows the transfer dialog or the
 * update dialog, but never both from one composition, because a non-Idle transfer state hides the
 * update dialog and blocks manual checks. The checker's state picks the dialog's title, text and
 * buttons.
 */
package com.pridavio.monaura

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pridavio.monaura.core.designsystem.MonauraDialogSystemBars
import com.pridavio.monaura.feature.settings.SettingsUpdateAction
import com.pridavio.monaura.update.ChinaApkDownloader
import com.pridavio.monaura.update.ChinaTransferState
import com.pridavio.monaura.update.ChinaUpdateChecker
import com.pridavio.monaura.update.ChinaUpdateState
import com.pridavio.monaura.update.ChinaUpdateTransfer
import com.pridavio.monaura.update.chinaDownloadPage
import com.pridavio.monaura.update.verifyChinaPackage
import java.io.File

@Composable
fun DistributionUpdateHost(allowAutomaticPrompt: Boolean, concealed: Boolean): SettingsUpdateAction {
    // checkNotNull throws IllegalStateException with this message when no ViewModelStoreOwner is
    // in scope.
    val owner = checkNotNull(LocalViewModelStoreOwner.current) {
        "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
    }
    // The fixed key makes the same owner return the same view model, so the checker and transfer
    // outlive recompositions. The factory cast requires applicationContext to be an Application.
    val viewModel: ChinaUpdateViewModel = viewModel(
        viewModelStoreOwner = owner,
        key = "china-app-updates",
        factory = ViewModelProvider.AndroidViewModelFactory(LocalContext.current.applicationContext as Application),
    )
    // Passing the view model's transfer as the override means ChinaUpdateHost never builds its own
    // remembered transfer on this path.
    return ChinaUpdateHost(viewModel.checker, allowAutomaticPrompt, concealed, viewModel.transfer)
}

/**
 * With transferOverride left null, a transfer is built here and bound to this composition's
 * coroutine scope.
 */
@Composable
internal fun ChinaUpdateHost(
    checker: ChinaUpdateChecker,
    allowAutomaticPrompt: Boolean,
    concealed: Boolean,
    transferOverride: ChinaUpdateTransfer? = null,
): SettingsUpdateAction {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember has no keys, so the transfer is built once for each time this composable enters
    // composition. The scope it receives is cancelled when the composable leaves.
    val transfer = transferOverride ?: remember {
        ChinaUpdateTransfer(
            scope = scope,
            downloader = ChinaApkDownloader(
                directory = File(context.cacheDir, "china_updates"),
                verifyIdentity = { apk, release -> verifyChinaPackage(context, apk, release) },
            ),
        )
    }
    val transferState by transfer.state.collectAsState()
    val owner = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle, and read directly at first, so the value is correct before any event
    // arrives.
    val resumed = remember(owner) { mutableStateOf(owner.currentState.isAtLeast(Lifecycle.State.RESUMED)) }
    DisposableEffect(owner) {
        // Every event recomputes the value from currentState, so the event type does not matter.
        val observer = LifecycleEventObserver { _, _ -> resumed.value = owner.currentState.isAtLeast(Lifecycle.State.RESUMED) }
        owner.addObserver(observer)
        // Removing the observer on dispose keeps the lifecycle from holding this composition.
        onDispose { owner.removeObserver(observer) }
    }
    // The effect restarts when either key changes. After a pause and resume, resumed goes false
    // then true, and check(manual = false) runs again if prompts are allowed.
    LaunchedEffect(resumed.value, allowAutomaticPrompt) {
        if (resumed.value && allowAutomaticPrompt) checker.check(manual = false)
    }
    val state by checker.state.collectAsState()
    // The first configured locale's tag selects both the release notes and the download page.
    val language = LocalConfiguration.current.locales[0].toLanguageTag()
    // Null for every state other than Available.
    val available = state as? ChinaUpdateState.Available
    // An Available result shows only if it came from a manual check or automatic prompts are
    // allowed. Checking, Failed and other non-Idle states show whenever the screen is resumed and
    // not concealed.
    val shouldShowUpdateDialog = state != ChinaUpdateState.Idle &&
        resumed.value && !concealed && (available == null || available.manual || allowAutomaticPrompt)
    if (transferState != ChinaTransferState.Idle)
        // The last argument shows or hides the transfer dialog under the same resumed and
        // concealed rules.
        ChinaUpdateTransferDialog(transfer, transferState, language, resumed.value && !concealed)
    // The update dialog appears only while no transfer is running.
    if (shouldShowUpdateDialog && transferState == ChinaTransferState.Idle) {
        val containerColor = MaterialTheme.colorScheme.surface
        val contentColor = MaterialTheme.colorScheme.onSurface
        val secondaryContentColor = MaterialTheme.colorScheme.onSurfaceVariant
        AlertDialog(
            onDismissRequest = { checker.dismiss() },
            confirmButton = {
                when (state) {
                    is ChinaUpdateState.Available -> TextButton(onClick = {
                        available?.release?.let {
                            // The transfer starts before the checker is dismissed, and here
                            // dismiss gets snooze = false instead of its default.
                            transfer.start(it)
                            checker.dismiss(snooze = false)
                        }
                    }) { Text(stringResource(R.string.china_update_download)) }
                    // Retry repeats the check as a manual one, so an Available result it finds is
                    // shown even when automatic prompts are off.
                    ChinaUpdateState.Failed -> TextButton(
                        onClick = { checker.check(manual = true) },
                    ) { Text(stringResource(R.string.china_update_retry)) }
                    else -> TextButton(onClick = { checker.dismiss() }) {
                        Text(stringResource(R.string.china_update_close))
                    }
                }
            },
            dismissButton = {
                if (available != null || state == ChinaUpdateState.Failed) TextButton(
                    onClick = { checker.dismiss() },
                ) { Text(stringResource(
                    if (available != null) R.string.china_update_later else R.string.china_update_close,
                )) }
            },
            title = {
                MonauraDialogSystemBars()
                Text(
                when (state) {
                    // The else branch covers Available, and its title gets "versionName
                    // (versionCode)", or an empty string when no release is present.
                    ChinaUpdateState.Checking -> stringResource(R.string.china_update_checking)
                    ChinaUpdateState.Current -> stringResource(R.string.china_update_current_title)
                    ChinaUpdateState.Failed -> stringResource(R.string.china_update_failed_title)
                    ChinaUpdateState.BrowserUnavailable -> stringResource(R.string.china_update_browser_title)
                    else -> stringResource(
                        R.string.china_update_available,
                        available?.release?.let { "${it.versionName} (${it.versionCode})" }.orEmpty(),
                    )
                },
                )
            },
            text = {
                Column(
                    modifier = Modifier
                        .heightIn(max = 360.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The else branch shows the release notes for the language tag from the
                    // configuration.
                    Text(
                        when (state) {
                            ChinaUpdateState.Checking -> stringResource(R.string.china_update_checking_detail)
                            ChinaUpdateState.Current -> stringResource(
                                R.string.china_update_current_detail,
                                "1.0.2 (17)",
                            )

                            ChinaUpdateState.Failed -> stringResource(R.string.china_update_failed_detail)
                            ChinaUpdateState.BrowserUnavailable -> stringResource(R.string.china_update_browser_detail)
                            else -> available?.release?.notesFor(language).orEmpty()
                        },
                    )
                    // The install hint and the browser fallback appear only when an update is
                    // available.
                    if (available != null) {
                        Text(stringResource(R.string.china_update_install_detail))
                        TextButton(onClick = {
                            runCatching {
                                // runCatching catches a failed startActivity, for example when no
                                // app handles the link. Success dismisses the checker, and failure
                                // switches it to BrowserUnavailable, which brings up the browser
                                // title and detail texts.
                                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(chinaDownloadPage(language))))
                            }.onSuccess { checker.dismiss() }
                                .onFailure { checker.browserUnavailable() }
                        }) { Text(stringResource(R.string.china_update_browser_title)) }
                    }
                }
            },
            containerColor = containerColor,
            titleContentColor = contentColor,
            textContentColor = secondaryContentColor,
            tonalElevation = 0.dp,
        )
    }
    // The click is ignored while a transfer is active, so a manual check cannot replace the
    // transfer dialog.
    return SettingsUpdateAction(stringResource(R.string.china_update_check)) {
        if (transferState == ChinaTransferState.Idle) checker.check(manual = true)
    }
}
