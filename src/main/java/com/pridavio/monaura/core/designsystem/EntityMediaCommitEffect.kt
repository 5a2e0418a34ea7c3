/*
 * Calls onCommitted once per rise in the model's commit revision, keeping the last handled
 * revision in saved state so recreation doesn't replay it.
 */
package com.pridavio.monaura.core.designsystem

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import java.util.UUID

@Composable
fun EntityMediaCommitEffect(model: EntityMediaViewModel, onCommitted: () -> Unit) {
    val revision by model.commitRevision.collectAsState()
    // Saved value is only restored within the same process, so a recreated process starts from 0.
    var consumed by rememberSaveable(
        stateSaver = Saver<Int, List<Any?>>(
            save = { listOf(processId, it) },
            restore = { saved ->
                if (saved.getOrNull(0) == processId) (saved.getOrNull(1) as? Int) ?: 0 else 0
            },
        ),
    ) { mutableStateOf(0) }

    // Reruns on each revision change: with consumed 3, revision 4 fires once and stores 4, while a
    // later 4 or lower does nothing.
    LaunchedEffect(revision) {
        if (revision > consumed) {
            consumed = revision
            onCommitted()
        }
    }
}

/**
 * Generated once per process, so saved pairs from an earlier process fail the restore check.
 */
private val processId = UUID.randomUUID().toString()
