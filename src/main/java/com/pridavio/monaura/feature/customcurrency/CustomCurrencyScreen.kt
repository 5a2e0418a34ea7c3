package com.pridavio.monaura.feature.customcurrency

import android.text.format.Formatter
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pridavio.monaura.core.designsystem.CurrencyArtwork
import com.pridavio.monaura.core.designsystem.MonauraCompactTopAppBar
import com.pridavio.monaura.core.domain.CurrencyDenomination
import com.pridavio.monaura.core.domain.CurrencyDenominationCatalog
import com.pridavio.monaura.core.domain.CurrencyDenominationKind
import com.pridavio.monaura.core.domain.CustomCurrencyRepository
import com.pridavio.monaura.core.model.CurrencyCode
import com.pridavio.monaura.createCurrencySubjectProcessor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Closing is ignored while work runs; otherwise the pending draft is dropped before leaving.
 */
internal fun close(
    viewModel: CustomCurrencyViewModel,
    onClose: () -> Unit,
    state: State<CustomCurrencyUiState>,
) {
    if (state.value.isWorking) return
    viewModel.dismissUpload()
    onClose()
}

@Composable
fun CustomCurrencyRoute(
    repository: CustomCurrencyRepository,
    initialCurrency: CurrencyCode,
    onClose: () -> Unit,
    onProRequired: () -> Unit,
) {
    val context = LocalContext.current
    val draftStore = remember { CurrencyUploadDraftStore(context) }
    val checkpoint = rememberSaveable(saver = CurrencyUploadDraftCheckpoint.Saver) {
        CurrencyUploadDraftCheckpoint(initialCurrency)
    }
    val viewModel: CustomCurrencyViewModel = viewModel(
        factory = CustomCurrencyViewModel.factory(repository, initialCurrency, draftStore, checkpoint),
    )
    val state = viewModel.uiState.collectAsState()
    // A retained view model keeps the checkpoint it was made with; the restored copy mirrors it,
    // so the saved state follows the draft.
    SideEffect {
        checkpoint.currency = viewModel.checkpoint.currency
        checkpoint.sourcePath = viewModel.checkpoint.sourcePath
        checkpoint.denominationId = viewModel.checkpoint.denominationId
    }
    val processor = remember { createCurrencySubjectProcessor(context) }
    val scope = rememberCoroutineScope()
    var targetId by rememberSaveable { mutableStateOf<String?>(null) }
    var restoring by remember { mutableStateOf<CurrencyDenomination?>(null) }
    var resetting by remember { mutableStateOf(false) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        val denomination = CurrencyCode.entries.flatMap { CurrencyDenominationCatalog.forCurrency(it) }.find { it.id == targetId }
        if (uri != null && denomination != null) {
            scope.launch { UploadCurrencyImageAction(viewModel, denomination, context, uri)() }
        }
    }
    val closeAction = remember(viewModel, onClose, state) { CloseCustomCurrencyAction(viewModel, onClose, state) }
    BackHandler(onBack = closeAction)
    val ui = state.value
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        MonauraCompactTopAppBar(
            title = stringResource(R.string.custom_currency_title),
            navigateBack = closeAction,
            backContentDescription = stringResource(R.string.custom_currency_close),
            close = true,
            navigationEnabled = !ui.isWorking,
        ) {
            TextButton({ resetting = true }, enabled = !ui.isWorking && ui.storageUsage.imageCount > 0) {
                Text(stringResource(R.string.custom_currency_reset_all))
            }
        }
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(CurrencyCode.entries) { code ->
                        FilterChip(
                            selected = code == ui.selectedCurrency,
                            onClick = { viewModel.selectCurrency(code) },
                            label = { Text(code.name) },
                            enabled = !ui.isWorking,
                        )
                    }
                }
            }
            item {
                Text(
                    "${stringResource(R.string.custom_currency_storage)}: ${ui.storageUsage.imageCount} · " +
                        Formatter.formatShortFileSize(context, ui.storageUsage.totalBytes),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            items(CurrencyDenominationCatalog.forCurrency(ui.selectedCurrency), key = { it.id }) { denomination ->
                val customized = denomination.id in ui.customizedIds
                Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.surface) {
                    Row(
                        Modifier.padding(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CurrencyArtwork(
                            denomination,
                            if (customized) repository.imagePath(denomination) else null,
                            Modifier.size(width = 96.dp, height = if (denomination.kind == CurrencyDenominationKind.NOTE) 48.dp else 96.dp),
                        )
                        Column(Modifier.weight(1f)) {
                            Text("${denomination.currency.name} ${denomination.value}")
                            Text(
                                stringResource(
                                    if (denomination.kind == CurrencyDenominationKind.NOTE) R.string.custom_currency_note else R.string.custom_currency_coin,
                                ) + " · " + stringResource(if (customized) R.string.custom_currency_custom else R.string.custom_currency_default),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        if (customized) {
                            TextButton({ restoring = denomination }, enabled = !ui.isWorking) {
                                Text(stringResource(R.string.custom_currency_restore))
                            }
                        }
                        TextButton(
                            {
                                targetId = denomination.id
                                picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                            },
                            enabled = !ui.isWorking,
                        ) { Text(stringResource(R.string.custom_currency_replace)) }
                    }
                }
            }
        }
    }
    ui.pendingUpload?.let { upload ->
        UploadPreview(viewModel, upload, processor, ui.isWorking, onProRequired)
    }
    restoring?.let { denomination ->
        AlertDialog(
            onDismissRequest = { restoring = null },
            title = ComposableSingletonsCustomCurrencyScreenKt.restoreTitle,
            confirmButton = {
                TextButton({ restoring = null; RestoreDenominationAction(viewModel)(denomination) }, content = ComposableSingletonsCustomCurrencyScreenKt.restoreLabel)
            },
            dismissButton = { TextButton({ restoring = null }, content = ComposableSingletonsCustomCurrencyScreenKt.restoreCancelLabel) },
        )
    }
    if (resetting) {
        AlertDialog(
            onDismissRequest = { resetting = false },
            title = ComposableSingletonsCustomCurrencyScreenKt.resetAllTitle,
            text = ComposableSingletonsCustomCurrencyScreenKt.resetAllMessage,
            confirmButton = {
                TextButton({ resetting = false; ResetAllAction(viewModel)() }, content = ComposableSingletonsCustomCurrencyScreenKt.resetLabel)
            },
            dismissButton = { TextButton({ resetting = false }, content = ComposableSingletonsCustomCurrencyScreenKt.resetCancelLabel) },
        )
    }
    if (ui.errorVisible) {
        AlertDialog(
            onDismissRequest = DismissErrorAction(viewModel),
            title = ComposableSingletonsCustomCurrencyScreenKt.errorTitle,
            confirmButton = { TextButton(DismissErrorAction(viewModel), content = ComposableSingletonsCustomCurrencyScreenKt.okLabel) },
        )
    }
}

/**
 * Previews the picked picture; the subject cut-out is offered when the processor is ready, and
 * the shown version is the one saved.
 */
@Composable
private fun UploadPreview(
    viewModel: CustomCurrencyViewModel,
    upload: PendingCurrencyUpload,
    processor: CurrencySubjectProcessor,
    working: Boolean,
    onProRequired: () -> Unit,
) {
    val useSubject = rememberSaveable(upload) { mutableStateOf(false) }
    val prepared = produceState<Result<PreparedCurrencyImage>?>(null, upload) {
        value = withContext(Dispatchers.Default) { PrepareUploadPreviewAction(upload)() }
    }
    val availability by produceState<CurrencySubjectAvailability?>(null, processor) {
        value = runCatching { processor.availability() }.getOrDefault(CurrencySubjectAvailability.UNAVAILABLE)
    }
    var retry by remember(upload) { mutableStateOf(0) }
    val processed = produceState<Result<ByteArray>?>(null, upload, useSubject.value, retry) {
        if (useSubject.value && value?.isSuccess != true) {
            value = null
            value = runCatching { IsolateUploadBytesAction(processor, upload)() }
        }
    }
    val preview = UploadPreviewBitmap(useSubject, processed, prepared)()
    val subjectBytes = processed.value?.getOrNull()?.takeIf { useSubject.value }
    val bytes = subjectBytes ?: prepared.value?.getOrNull()?.normalizedBytes
    AlertDialog(
        onDismissRequest = DismissUploadAction(viewModel),
        title = { Text(stringResource(R.string.custom_currency_preview)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                if (preview != null) {
                    Image(preview, null, Modifier.fillMaxWidth().heightIn(max = 240.dp), contentScale = ContentScale.Fit)
                } else if (prepared.value?.isFailure == true) {
                    Text(stringResource(R.string.custom_currency_decode_failed), color = MaterialTheme.colorScheme.error)
                } else {
                    ComposableSingletonsCustomCurrencyScreenKt.processingRow()
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(stringResource(R.string.custom_currency_subject))
                        Text(
                            stringResource(
                                when {
                                    availability == null -> R.string.custom_currency_model_checking
                                    availability == CurrencySubjectAvailability.DOWNLOAD_REQUIRED -> R.string.custom_currency_model_required
                                    availability == CurrencySubjectAvailability.UNAVAILABLE -> R.string.custom_currency_model_unavailable
                                    useSubject.value && processed.value?.isFailure == true -> R.string.custom_currency_subject_failed
                                    useSubject.value && processed.value == null -> R.string.custom_currency_processing
                                    else -> R.string.custom_currency_subject_detail
                                },
                            ),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Switch(
                        checked = useSubject.value,
                        onCheckedChange = { useSubject.value = it },
                        enabled = !working && availability == CurrencySubjectAvailability.READY,
                    )
                }
                if (useSubject.value && processed.value?.isFailure == true) {
                    TextButton({ retry++ }, content = ComposableSingletonsCustomCurrencyScreenKt.subjectRetryLabel)
                }
            }
        },
        confirmButton = {
            TextButton(
                {
                    if (bytes != null) viewModel.savePending(upload, bytes, subjectBytes != null, onProRequired)
                },
                enabled = !working && bytes != null && !(useSubject.value && subjectBytes == null),
            ) { Text(stringResource(R.string.custom_currency_use_image)) }
        },
        dismissButton = {
            TextButton(DismissUploadAction(viewModel), enabled = !working) { Text(stringResource(R.string.custom_currency_cancel)) }
        },
    )
}
