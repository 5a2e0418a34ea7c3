/*
 * Fetches the screenshot draft stored under the request's id from the app's screenshot store,
 * which may return null.
 */
package com.pridavio.monaura

import com.pridavio.monaura.screenshot.ScreenshotDraft
import com.pridavio.monaura.screenshot.ScreenshotEntryRequest

internal suspend fun loadScreenshotDraft(
    app: MonauraApplication,
    request: ScreenshotEntryRequest
): ScreenshotDraft? = app.screenshotStore.draft(request.id)
