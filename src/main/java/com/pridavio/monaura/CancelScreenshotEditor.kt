/*
 * Suspends while the editor state cancels itself, handing it the app and close callback.
 */
package com.pridavio.monaura

import com.pridavio.monaura.screenshot.ScreenshotEditorState

internal suspend fun cancelScreenshotEditor(
    state: ScreenshotEditorState,
    app: MonauraApplication,
    closeScreenshotEditor: () -> Unit,
) {
    state.cancel(app, closeScreenshotEditor)
}
