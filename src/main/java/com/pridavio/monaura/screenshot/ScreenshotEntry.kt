/*
 * Creates one editor state per id and keeps it in sync with the store, reloading the draft on an
 * IO thread each time the store's revision emits.
 */
package com.pridavio.monaura.screenshot

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import com.pridavio.monaura.MonauraApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable fun rememberScreenshotEditor(app: MonauraApplication, id: String): ScreenshotEditorState {
    val state = remember(id) { ScreenshotEditorState(app, id) }
    // A null read keeps the previously loaded draft, so readFailed is set only when no draft has
    // loaded yet or a read throws.
    LaunchedEffect(id) { app.screenshotStore.revision.collect { try { withContext(Dispatchers.IO) { app.screenshotStore.draft(id) }?.let { state.draft = it }; state.readFailed = state.draft == null } catch (e:Exception) { state.readFailed = true } } }
    return state
}
