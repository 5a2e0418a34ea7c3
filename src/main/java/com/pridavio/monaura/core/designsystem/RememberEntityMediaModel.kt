/*
 * Gets an EntityMediaViewModel stored in the current ViewModelStoreOwner under the given key. It
 * is built by a factory that receives the context, the directory and a draft Bundle kept in
 * saveable state. Whenever the model's state, commit revision or draft revision changes, the
 * model's draft snapshot is written back into that Bundle. This lets the draft survive
 * configuration changes and process recreation and reach the factory again.
 */
package com.pridavio.monaura.core.designsystem

import android.os.Bundle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import java.io.File

@Composable
fun rememberEntityMediaModel(
    key: String,
    directory: File,
): EntityMediaViewModel {
    val savedState = rememberSaveable { mutableStateOf<Bundle?>(null) }
    val context = LocalContext.current
    // The factory is rebuilt on every composition, but viewModel uses it only when no model exists
    // yet for this key.
    val factory = EntityMediaViewModel.factory(context, directory, savedState.value)
    val owner = requireNotNull(LocalViewModelStoreOwner.current) {
        "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
    }
    // Owners without a default factory pass empty creation extras.
    val extras = if (owner is HasDefaultViewModelProviderFactory) {
        owner.defaultViewModelCreationExtras
    } else {
        CreationExtras.Empty
    }
    val model: EntityMediaViewModel = viewModel(
        modelClass = EntityMediaViewModel::class,
        viewModelStoreOwner = owner,
        key = key,
        factory = factory,
        extras = extras,
    )
    val state by model.state.collectAsState()
    val commitRevision by model.commitRevision.collectAsState()
    val draftRevision by model.draftRevision.collectAsState()
    // The effect restarts on any change to these three values, so the saved Bundle follows the
    // latest snapshot.
    LaunchedEffect(state, commitRevision, draftRevision) {
        savedState.value = model.snapshotDraft()
    }
    return model
}
