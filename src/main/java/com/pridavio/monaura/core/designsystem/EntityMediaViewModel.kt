package com.pridavio.monaura.core.designsystem

import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Draft owner of prepared image files: files it owns are discarded when the
 * draft is discarded or cleared, unless a write is about to commit them.
 */
class EntityMediaViewModel(
    private val store: EntityMediaStore,
    restoredDraft: Bundle? = null,
) : ViewModel() {
    /**
     * Empty when there is no restored draft or it holds no owned list.
     */
    private val owned = (restoredDraft?.getStringArrayList("owned") ?: emptyList<String>()).toMutableSet()

    // Restored `owned` paths stay unverified until reconcileCommitted runs;
    // until then they are never discarded here.
    private val unverifiedRestored = owned.toMutableSet()
    private val restoredPending: EntityPreparedImage? =
        restoredDraft?.getString("pendingPath")?.let {
            // pendingKind must accompany pendingPath; a missing or unknown kind name throws here.
            EntityPreparedImage(it, EntityMediaKind.valueOf(requireNotNull(restoredDraft.getString("pendingKind"))))
        }

    private val mutableState = MutableStateFlow(EntityMediaState(pending = restoredPending))
    val state: StateFlow<EntityMediaState> = mutableState.asStateFlow()
    private var job: Job? = null

    // Bumped at the end of committed().
    private val mutableCommitRevision = MutableStateFlow(0)
    val commitRevision: StateFlow<Int> = mutableCommitRevision.asStateFlow()

    // Bumped when the owned paths are reconciled, committed or discarded.
    private val mutableDraftRevision = MutableStateFlow(0)
    val draftRevision: StateFlow<Int> = mutableDraftRevision.asStateFlow()

    init {
        // Restored ownership reaches the process-scoped claim registry the
        // moment it exists.
        DraftMediaProtection.claim(this, owned)
    }

    /** Called with the committed model's paths: drops owned paths the model
     *  echoes back, marks restored paths as verified and, when anything
     *  changed, bumps [draftRevision]. */
    fun reconcileCommitted(paths: Set<String>) {
        var changed = owned.removeAll(paths)
        // Verifying restored paths changes what discardDraft and onCleared delete, so it counts as
        // a change even when nothing was removed.
        changed = changed or unverifiedRestored.isNotEmpty()
        unverifiedRestored.clear()
        // Re-claim so the registry drops paths that the committed model now references.
        DraftMediaProtection.claim(this, owned)
        if (changed) mutableDraftRevision.update { it + 1 }
    }

    /** Persists the replaceable draft: the owned paths plus the pending
     *  preview. */
    fun snapshotDraft() = Bundle().apply {
        // Copied because owned is a set and the Bundle takes an ArrayList.
        putStringArrayList("owned", ArrayList(owned))
        putString("pendingPath", state.value.pending?.path)
        putString("pendingKind", state.value.pending?.kind?.name)
    }

    fun import(uri: Uri, kind: EntityMediaKind) = importPrepared(kind) { store.prepare(uri, kind) }

    fun import(bytes: ByteArray, kind: EntityMediaKind) = importPrepared(kind) { store.prepare(bytes, kind) }

    private fun importPrepared(kind: EntityMediaKind, prepare: () -> String) {
        // Single-flight: ignore imports while one is loading.
        if (state.value.loading) return
        mutableState.update { it.copy(loading = true, importError = false) }
        job = viewModelScope.launch {
            var path: String? = null
            try {
                withContext(Dispatchers.IO) { path = prepare() }
                // If clearPending cancelled the job during prepare, this throws; the path was
                // never owned, so finally discards it.
                ensureActive()
                val prepared = requireNotNull(path)
                // Ownership and the claim are recorded before the preview is published, so the
                // previewed file is always owned.
                owned.add(prepared)
                DraftMediaProtection.claim(this@EntityMediaViewModel, owned)
                // Replaces the whole state, which clears loading and any earlier error.
                mutableState.value = EntityMediaState(pending = EntityPreparedImage(prepared, kind))
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A cancelled job rethrows here instead of reporting an import error.
                ensureActive()
                mutableState.update { it.copy(loading = false, importError = true) }
            } finally {
                // A prepared path the draft did not take ownership of is
                // discarded.
                path?.let { prepared ->
                    if (prepared !in owned) store.discard(prepared)
                }
            }
        }
    }

    // Removes only the proposed image. Previously selected paths stay owned.
    fun clearPending() {
        // An in-flight import then discards its own result; paths already owned are kept.
        job?.cancel()
        mutableState.value = EntityMediaState()
    }

    fun dismissError() = mutableState.update { it.copy(importError = false) }

    // Set by beginWrite(): onCleared() then leaves the owned files to
    // committed().
    private var preserveForWrite: Boolean = false

    /** Call BEFORE the write lands, so clearing the ViewModel does not
     *  delete files the write references. */
    fun beginWrite() {
        preserveForWrite = true
    }

    fun committed(paths: Set<String>) {
        // Paths the committed model references are kept; unverified restored paths are left on
        // disk.
        owned.filterNot { it in paths || it in unverifiedRestored }.forEach(store::discard)
        owned.clear()
        mutableDraftRevision.update { it + 1 }
        DraftMediaProtection.release(this)
        preserveForWrite = false
        // Runs after preserveForWrite is reset and cancels any import still in flight.
        clearPending()
        // Published only after everything above.
        mutableCommitRevision.update { it + 1 }
    }

    fun discardDraft() {
        // Cancelling first lets an in-flight import discard its own path in finally instead of
        // adding it to owned.
        job?.cancel()
        // Unverified restored paths are left on disk.
        owned.filterNot { it in unverifiedRestored }.forEach(store::discard)
        owned.clear()
        mutableDraftRevision.update { it + 1 }
        DraftMediaProtection.release(this)
        preserveForWrite = false
        mutableState.value = EntityMediaState()
    }

    override fun onCleared() {
        if (preserveForWrite) {
            // A write is in flight: committed() does the cleanup and
            // releases the claim.
            return
        }
        owned.filterNot { it in unverifiedRestored }.forEach(store::discard)
        DraftMediaProtection.release(this)
    }

    companion object {
        /** When [directory] is omitted the store uses `entity_media` under
         *  the app's files directory. */
        fun factory(
            context: Context,
            directory: File? = null,
            restoredDraft: Bundle? = null,
        ): ViewModelProvider.Factory = viewModelFactory {
            initializer {
                // The application context is passed so the store does not hold an Activity.
                EntityMediaViewModel(
                    EntityMediaStore(
                        context.applicationContext,
                        directory ?: File(context.filesDir, "entity_media"),
                    ),
                    restoredDraft,
                )
            }
        }
    }
}
