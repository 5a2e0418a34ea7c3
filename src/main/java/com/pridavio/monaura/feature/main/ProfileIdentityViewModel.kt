package com.pridavio.monaura.feature.main

import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pridavio.monaura.core.designsystem.DraftMediaProtection
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The local profile's identity and its edit draft.
 *
 * Store work (loading, preparing avatars, saving) runs on IO.
 */
internal class ProfileIdentityViewModel(
    private val store: ProfileIdentityStore,
    private val earliestCreatedAt: Instant? = null,
    private val restoredDraft: Bundle? = null,
) : ViewModel() {
    private val mutableState = MutableStateFlow(ProfileIdentityState())
    val state: StateFlow<ProfileIdentityState> = mutableState.asStateFlow()

    /**
     * Avatar paths this draft has prepared and not yet saved. Cancel, save and clearing
     * discard them.
     */
    private val owned = restoredDraft?.getStringArrayList(KeyOwned)?.toMutableSet() ?: mutableSetOf()

    private var saveInFlight = false

    init {
        // Restored paths are claimed at once, before the load, so they stay protected until this
        // draft settles them.
        DraftMediaProtection.claim(this, owned)
        reload()
    }

    /**
     * Snapshot the editable draft for activity recreation without promoting the ephemeral
     * avatar copy to app-owned storage before Save.
     */
    fun snapshotDraft(): Bundle? = state.value.takeIf(ProfileIdentityState::editing)?.let {
        Bundle().apply {
            putString(KeyName, it.name)
            putString(KeyAvatar, it.avatar)
            putStringArrayList(KeyOwned, ArrayList(owned))
            // Lets the restored model tell whether this save already landed in the store.
            putBoolean(KeySaving, saveInFlight)
        }
    }

    /**
     * Read the identity off the main thread, creating its member-since date if needed.
     * [force] reloads even when already loaded and drops a restored draft.
     */
    fun reload(force: Boolean = false) {
        // Never reloads over an open editor or a running save. Without force, a loaded state is
        // kept as is.
        if ((state.value.loaded && !force) || state.value.editing || saveInFlight) return
        mutableState.update { it.copy(working = true, error = false) }
        viewModelScope.launch {
            try {
                val identity = withContext(Dispatchers.IO) {
                    val identity = store.ensureMemberSince(earliestCreatedAt)
                    // A failed reclaim does not fail the load.
                    runCatching { store.reclaim(identity) }
                    identity
                }
                // The stored avatar now belongs to the identity, so it must leave owned or a later
                // cancel or clear would delete it.
                identity.avatar?.let { owned.remove(it) }
                DraftMediaProtection.claim(this@ProfileIdentityViewModel, owned)
                // A save that completed with the restored values supersedes the restored draft.
                val draft = restoredDraft?.takeIf {
                    // A restored draft is kept unless it was snapshotted mid-save and the stored
                    // identity already matches it, with the name compared trimmed. A forced reload
                    // always drops it.
                    !force && (
                        !it.getBoolean(KeySaving) ||
                            it.getString(KeyName)?.trim() != identity.name ||
                            it.getString(KeyAvatar) != identity.avatar
                        )
                }
                // The restored draft was dropped, so the avatar copies it owned are deleted here;
                // otherwise nothing would ever discard them.
                if (restoredDraft != null && draft == null) {
                    owned.forEach { runCatching { store.discard(it) } }
                    owned.clear()
                    DraftMediaProtection.release(this@ProfileIdentityViewModel)
                }
                mutableState.value = ProfileIdentityState(
                    identity = identity,
                    editing = draft != null,
                    name = draft?.getString(KeyName).orEmpty(),
                    avatar = draft?.getString(KeyAvatar),
                    working = false,
                    loaded = true,
                )
            } catch (e: CancellationException) {
                // Cancellation is rethrown rather than reported as a load error.
                throw e
            } catch (e: Exception) {
                mutableState.update { current -> current.copy(working = false, error = true) }
            }
        }
    }

    /** Open the editor seeded from the current identity. No-op until [state] is loaded. */
    fun edit() {
        if (state.value.loaded && !state.value.working) {
            mutableState.update {
                it.copy(
                    editing = true,
                    name = it.identity.name,
                    avatar = it.identity.avatar,
                    error = false,
                )
            }
        }
    }

    // The typed name is passed through the profile name rules before it reaches the draft.
    fun name(value: String) {
        if (!state.value.working) mutableState.update { it.copy(name = profileNamePrefix(value)) }
    }

    fun removePhoto() {
        if (!state.value.working) mutableState.update { it.copy(avatar = null) }
    }

    fun dismissError() {
        mutableState.update { it.copy(error = false) }
    }

    /** Leave the editor WITHOUT saving: delete the draft avatars, clear the fields. */
    fun cancel() {
        if (state.value.working) return
        owned.forEach { runCatching { store.discard(it) } }
        owned.clear()
        DraftMediaProtection.release(this)
        mutableState.update { it.copy(editing = false, name = "", avatar = null, error = false) }
    }

    /**
     * Copy a photo the user picked through the store. The copy stays owned by the draft
     * until it is saved or discarded.
     */
    fun import(uri: Uri) {
        if (!state.value.editing || state.value.working) return
        mutableState.update { it.copy(working = true, error = false) }
        viewModelScope.launch {
            var newPath: String? = null
            try {
                try {
                    withContext(Dispatchers.IO) { newPath = store.prepare(uri) }
                    ensureActive()
                    // ensureActive runs first, so a cancelled import never adds its copy, and the
                    // finally block below discards it instead.
                    owned.add(requireNotNull(newPath))
                    DraftMediaProtection.claim(this@ProfileIdentityViewModel, owned)
                    mutableState.update { it.copy(avatar = newPath, working = false) }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    mutableState.update { it.copy(working = false, error = true) }
                }
            } finally {
                // A prepared copy that never reached owned must not be left behind.
                newPath?.takeIf { it !in owned }?.let { runCatching { store.discard(it) } }
            }
        }
    }

    fun save() {
        // Captured before the launch, so the save writes exactly the fields shown at the moment
        // Save was pressed.
        val draft = state.value
        if (!draft.editing || draft.working) return
        // Set before launching so a snapshot taken during the save records KeySaving, and reload
        // refuses to run over it.
        saveInFlight = true
        mutableState.update { it.copy(working = true, error = false) }
        // NonCancellable: once started, the save, the discards and the release must finish
        // even if the editor closes mid-save.
        viewModelScope.launch {
            try {
                try {
                    val identity = withContext(NonCancellable + Dispatchers.IO) {
                        val saved = store.save(draft.name, draft.avatar)
                        // The avatar the store kept survives; every other prepared copy is
                        // deleted. A failed discard does not fail the save.
                        val stale = withContext(Dispatchers.Main) { owned.filter { it != saved.avatar } }
                        stale.forEach { runCatching { store.discard(it) } }
                        withContext(Dispatchers.Main) {
                            owned.clear()
                            DraftMediaProtection.release(this@ProfileIdentityViewModel)
                        }
                        saved
                    }
                    // Replacing the whole state closes the editor and empties the draft fields.
                    mutableState.value = ProfileIdentityState(
                        identity = identity,
                        working = false,
                        loaded = true,
                    )
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    mutableState.update { it.copy(working = false, error = true) }
                }
            } finally {
                // Cleared on success and failure alike, so a failed save does not block reload for
                // good.
                saveInFlight = false
            }
        }
    }

    /**
     * Abandoned draft: discard the avatar copies it still owns, unless a save is in flight.
     */
    override fun onCleared() {
        // While a save is running, it settles the owned copies itself.
        if (saveInFlight) return
        owned.forEach { runCatching { store.discard(it) } }
        DraftMediaProtection.release(this)
    }

    private companion object {
        /** Bundle key for [owned]. */
        const val KeyOwned = "owned"

        const val KeyName = "name"
        const val KeyAvatar = "avatar"
        const val KeySaving = "saving"
    }
}
