/*
 * Drives a CSV import and export screen by keeping a parsed document alongside a state flow that
 * the UI observes. select reads and parses a chosen file, importSelected hands that document and
 * the current rules to the repository, and export and saveTemplate write files through the content
 * resolver or the cache directory. All four run through operation, which refuses to start while
 * another one is busy and turns failures into a CsvDataException in the state. The stored entry
 * count loads in a separate job that can be cancelled and restarted.
 */
package com.pridavio.monaura.feature.settings

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.pridavio.monaura.core.domain.CsvCodec
import com.pridavio.monaura.core.domain.CsvDataException
import com.pridavio.monaura.core.domain.CsvDataRepository
import com.pridavio.monaura.core.domain.CsvDocument
import com.pridavio.monaura.core.domain.CsvImportRules
import com.pridavio.monaura.core.domain.CsvProblem
import com.pridavio.monaura.core.domain.CurrencyRepository
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Holds the CSV import and export screen state and the selected document. */
class CsvDataViewModel(
    internal val context: Context,
    internal val repository: CsvDataRepository,
    private val currencyRepository: CurrencyRepository,
) : ViewModel() {

    /**
     * The parsed file stays here rather than in the state. select sets it, and a successful
     * import, begin or discard clears it, so importSelected does nothing until a new file is
     * selected.
     */
    private var document: CsvDocument? = null
    /**
     * Tracks the latest count load so that refreshCount and discard can cancel a load that is
     * still running before starting over.
     */
    private var countJob: Job? = null
    internal val mutableState = MutableStateFlow(CsvUiState())
    val state: StateFlow<CsvUiState> = mutableState.asStateFlow()

    init {
        begin()
    }

    /** Resets the state with default import rules and reloads the stored entry count. */
    fun begin() {
        // While an operation is running, resetting is refused, so the running action keeps a
        // consistent document and rules.
        if (state.value.busy) return
        document = null
        mutableState.value = CsvUiState(
            rules = CsvImportRules(defaultCurrency = currencyRepository.load().baseCurrency),
        )
        refreshCount()
    }

    /** Reloads the number of stored entries. */
    fun refreshCount() {
        // Cancelling first means a slow earlier load cannot finish late and overwrite the newer
        // count.
        countJob?.cancel()
        mutableState.update { it.copy(count = null, countFailed = false) }
        countJob = viewModelScope.launch {
            try {
                val count = repository.count().toInt()
                mutableState.update { it.copy(count = count) }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that a cancelled load is not shown as a failed
                // count.
                throw error
            } catch (error: Exception) {
                mutableState.update { it.copy(countFailed = true) }
            }
        }
    }

    fun setRules(rules: CsvImportRules) {
        if (!state.value.busy) mutableState.update { it.copy(rules = rules) }
    }

    /** Reads the selected file, keeping its parsed document and a preview of the first lines. */
    fun select(uri: Uri) {
        // Name lookup, the size-limited read, decoding and parsing all run on the IO dispatcher.
        // Only the results are applied to the document and the state.
        operation(CsvOperation.READ_FILE, CsvProblem.READ) {
            val parsed = withContext(Dispatchers.IO) {
                val resolver = context.contentResolver
                // If the provider returns no cursor or no row, the display name falls back to
                // "CSV".
                val name = resolver.query(
                    uri,
                    arrayOf(OpenableColumns.DISPLAY_NAME),
                    null,
                    null,
                    null,
                )?.use { cursor ->
                    if (cursor.moveToFirst()) cursor.getString(0) else null
                } ?: "CSV"
                val bytes = resolver.openInputStream(uri)?.use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        // Checking for cancellation on each chunk lets a cancelled read of a large
                        // file stop between buffers.
                        currentCoroutineContext().ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        // Files larger than 20 MiB are rejected.
                        if (output.size() + read > 20 * 1024 * 1024) {
                            throw CsvDataException(CsvProblem.TOO_LARGE)
                        }
                        output.write(buffer, 0, read)
                    }
                    output.toByteArray()
                } ?: throw CsvDataException(CsvProblem.READ)
                val text = CsvCodec.decode(bytes)
                // The preview is at most the first five lines and is then cut to 4000 characters,
                // so one very long line cannot bloat the state.
                Triple(name, text.lineSequence().take(5).joinToString("\n").take(4_000), CsvCodec.parse(text))
            }
            document = parsed.third
            mutableState.update {
                it.copy(
                    fileName = parsed.first,
                    preview = parsed.second,
                    rows = parsed.third.rows.size,
                    result = null,
                )
            }
        }
    }

    /** Writes the CSV template for the given language to the chosen location. */
    fun saveTemplate(uri: Uri, language: String = "en") {
        operation(CsvOperation.SAVE_TEMPLATE, CsvProblem.WRITE) {
            withContext(Dispatchers.IO) {
                // Mode "wt" truncates any existing content. A null stream is reported as a WRITE
                // problem.
                context.contentResolver.openOutputStream(uri, "wt")
                    ?.bufferedWriter()
                    ?.use { it.write(CsvCodec.template(language)) }
                    ?: throw CsvDataException(CsvProblem.WRITE)
            }
        }
    }

    /** Imports the selected document with the current rules. */
    fun importSelected() {
        // The document and rules are captured before launching. setRules is refused while busy
        // anyway.
        val input = document ?: return
        val rules = state.value.rules
        operation(CsvOperation.IMPORT, CsvProblem.WRITE) {
            val result = repository.importCsv(input, rules) { processed, _ ->
                mutableState.update {
                    // Progress reported by the repository is clamped to between 0 and the
                    // document's row count. For example, 120 processed of 100 rows shows 100.
                    it.copy(progress = processed.coerceIn(0, input.rows.size))
                }
            }
            // Clearing the document only after success prevents the same file from being imported
            // twice. A failed import leaves it selected so it can be retried.
            document = null
            mutableState.update { it.copy(result = result) }
        }
    }

    /** Writes all data to a temporary CSV in the cache directory for sharing. */
    fun export() {
        operation(CsvOperation.EXPORT, CsvProblem.WRITE) {
            val file = withContext(Dispatchers.IO) {
                File(context.cacheDir, "csv_exports").apply { mkdirs() }
                    .let { directory ->
                        val output = File.createTempFile("Monaura_", ".csv", directory)
                        try {
                            output.bufferedWriter().use { writer -> repository.exportCsv(writer) }
                            output
                        } catch (error: Exception) {
                            // A partly written temp file is deleted before the error is passed on
                            // to operation.
                            output.delete()
                            throw error
                        }
                    }
            }
            mutableState.update { it.copy(shareFile = file) }
        }
    }

    fun clearShare() = mutableState.update { it.copy(shareFile = null) }
    fun shareFailed() = mutableState.update { it.copy(error = CsvDataException(CsvProblem.WRITE)) }
    fun dismissError() = mutableState.update { it.copy(error = null) }

    /** Resets the screen state unless an operation is running. */
    fun discard() {
        // Unlike begin, this does not restore the default currency rules or reload the count.
        if (state.value.busy) return
        countJob?.cancel()
        countJob = null
        document = null
        mutableState.value = CsvUiState()
    }

    /**
     * Runs one action at a time. The kind, a reset progress and a cleared error are set before
     * launching.
     */
    private fun operation(
        kind: CsvOperation,
        fallback: CsvProblem,
        action: suspend () -> Unit,
    ) {
        if (state.value.busy) return
        mutableState.update { it.copy(operation = kind, progress = 0, error = null) }
        viewModelScope.launch {
            try {
                action()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                mutableState.update {
                    // Errors that are not CsvDataException become the operation's fallback
                    // problem, for example WRITE for export.
                    it.copy(error = error as? CsvDataException ?: CsvDataException(fallback))
                }
            } finally {
                // The operation is cleared in finally, so the screen leaves the busy state after
                // success, failure or cancellation.
                mutableState.update { it.copy(operation = null) }
            }
        }
    }

    companion object {
        fun factory(
            context: Context,
            repository: CsvDataRepository,
            currency: CurrencyRepository,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // The application context is passed so the ViewModel does not hold an Activity
                // context beyond its lifetime.
                return CsvDataViewModel(
                    context.applicationContext,
                    repository,
                    currency,
                ) as T
            }
        }
    }
}
