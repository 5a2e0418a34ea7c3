/*
 * Holds the Compose-observable state of a backup screen that exports a table backup, with or
 * without a password, and imports, unlocks, previews and restores a .monaura file through
 * TableBackupRepository. Most actions that call the repository go through run, which stores a
 * string resource id in operation while work is in progress and turns failures into an error
 * resource. The import path is importFile, then prepareSelected, which leads to PREVIEW or UNLOCK;
 * unlock and restore follow from there. The export path is create, which leaves a file in output,
 * then save, which hands that file to the caller and deletes it afterwards. clearSelection,
 * cancelExport and dispose release the preview token, the temporary files and any typed passwords.
 */
package com.pridavio.monaura.feature.settings

import android.icu.text.BreakIterator
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.pridavio.monaura.core.domain.BackupRecoveryRequiredException
import com.pridavio.monaura.core.domain.BackupReport
import com.pridavio.monaura.core.domain.TableBackupPreview
import com.pridavio.monaura.core.domain.TableBackupRepository
import java.io.File
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.CancellationException

@Stable
class TableBackupState(
    private val repository: TableBackupRepository,
) {
    enum class Page { OVERVIEW, CREATE, UNLOCK, PREVIEW, RESULT }

    var page by mutableStateOf(Page.OVERVIEW)
        private set
    /**
     * Holds the string resource id of the step now running. While it is non-null, busy is true and
     * run ignores new actions.
     */
    var operation by mutableStateOf<Int?>(null)
        private set
    val busy: Boolean
        get() = operation != null
    var encrypt by mutableStateOf(true)
        private set
    var password by mutableStateOf("")
    var confirmation by mutableStateOf("")
    var restorePassword by mutableStateOf("")
    var error by mutableStateOf<Int?>(null)
        private set
    var preview by mutableStateOf<TableBackupPreview?>(null)
        private set
    var fileName by mutableStateOf("")
        private set
    var output by mutableStateOf<File?>(null)
        private set
    var restored by mutableStateOf(false)
        private set
    var exportReport by mutableStateOf(BackupReport())
        private set

    /**
     * selected is the imported backup file. ownsSelection is true only when copy created that
     * file, and clearSelection deletes the file only in that case.
     */
    private var selected: File? = null
    private var ownsSelection = false

    // Passwords are limited to 1024 bytes once NFC-normalized and UTF-8 encoded.
    private fun validSize(value: String): Boolean =
        Normalizer.normalize(value, Normalizer.Form.NFC).toByteArray(Charsets.UTF_8).size <= 1024

    /**
     * Counts grapheme clusters, not UTF-16 units, so an emoji built from several code points
     * counts as one character toward the six-character minimum.
     */
    private fun characterCount(value: String): Int {
        val iterator = BreakIterator.getCharacterInstance(Locale.ROOT)
        iterator.setText(value)
        var count = 0
        while (iterator.next() != BreakIterator.DONE) count++
        return count
    }

    /**
     * When encryption is off, the password fields are ignored.
     */
    val canCreate: Boolean
        get() = !busy && (!encrypt || (characterCount(password) >= 6 && validSize(password) && password == confirmation))

    val canUnlock: Boolean
        get() = !busy && restorePassword.isNotEmpty() && validSize(restorePassword)

    fun clearError() { error = null }

    fun setProtection(value: Boolean) {
        encrypt = value
        password = ""
        confirmation = ""
        error = null
    }

    suspend fun openCreate() {
        clearSelection()
        error = null
        exportReport = BackupReport()
        page = Page.CREATE
    }

    suspend fun back() {
        if (busy) return
        clearSelection()
        password = ""
        confirmation = ""
        error = null
        page = Page.OVERVIEW
    }

    /**
     * Cancellation is rethrown so coroutine cancellation still propagates. Every other exception
     * becomes an error id, and finally clears operation on every exit path.
     */
    private suspend fun run(label: Int, failure: Int, action: suspend () -> Unit) {
        if (busy) return
        operation = label
        error = null
        try {
            action()
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            error = if (cause is BackupRecoveryRequiredException) R.string.backup_recovery_required else failure
        } finally {
            operation = null
        }
    }

    suspend fun importFile(name: String, copy: suspend () -> File) {
        run(R.string.backup_reading, R.string.backup_open_error) {
            clearSelection()
            // For any other extension this throws IllegalArgumentException, which run shows as
            // backup_open_error. clearSelection has already dropped the previous selection by
            // then.
            require(name.endsWith(".monaura", ignoreCase = true))
            selected = copy()
            ownsSelection = true
            fileName = name
            prepareSelected()
        }
    }

    private suspend fun prepareSelected() {
        // Replaces the reading label set by importFile, because this method runs inside the same
        // run call.
        operation = R.string.backup_checking
        try {
            preview = repository.prepare(requireNotNull(selected), null)
            page = Page.PREVIEW
        } catch (cause: Exception) {
            // A password-protected file keeps its selection and waits on UNLOCK. Any other failure
            // discards the file and rethrows, so run records the error.
            if (cause.message == "backup_password_required") page = Page.UNLOCK
            else {
                clearSelection()
                page = Page.OVERVIEW
                throw cause
            }
        }
    }

    suspend fun unlock() {
        if (!canUnlock) return
        run(R.string.backup_checking, R.string.backup_password_error) {
            preview = repository.prepare(requireNotNull(selected), restorePassword)
            // Cleared only on success. After a wrong password the typed text stays in place for
            // another attempt.
            restorePassword = ""
            page = Page.PREVIEW
        }
    }

    suspend fun create() {
        if (!canCreate) return
        run(R.string.backup_preparing, R.string.backup_create_error) {
            exportReport = BackupReport()
            // Deletes any earlier export file before writing a new one.
            cancelExport()
            val result = repository.export(password.takeIf { encrypt })
            output = result.file
            exportReport = result.report
        }
    }

    suspend fun save(copy: suspend (File) -> Unit) {
        val value = output ?: return
        run(R.string.backup_saving, R.string.backup_create_error) {
            try {
                copy(value)
                password = ""
                confirmation = ""
                page = Page.RESULT
            } finally {
                cancelExport()
            }
        }
    }

    fun cancelExport() {
        output?.delete()
        output = null
    }

    suspend fun restore() {
        val current = preview ?: return
        run(R.string.backup_restoring, R.string.backup_restore_error) {
            repository.restore(current.token)
            restored = true
            page = Page.RESULT
        }
    }

    private suspend fun clearSelection() {
        val oldPreview = preview
        preview = null
        // A failing discard does not stop the rest of the cleanup.
        oldPreview?.let { token -> runCatching { repository.discard(token.token) } }
        if (ownsSelection) selected?.delete()
        selected = null
        ownsSelection = false
        fileName = ""
        restorePassword = ""
    }

    suspend fun closeTask(): Boolean {
        // Refuses to close while work is running or while an export file has not yet been saved.
        // Otherwise it returns whether a restore happened and resets that flag.
        if (busy || output != null) return false
        val cleared = restored
        back()
        cancelExport()
        restored = false
        return cleared
    }

    suspend fun dispose() {
        clearSelection()
        cancelExport()
        password = ""
        confirmation = ""
        restorePassword = ""
    }
}
