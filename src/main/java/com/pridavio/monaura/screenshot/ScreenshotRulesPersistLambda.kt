/*
 * Saves the rule list captured at construction to the app's screenshotStore, suspending until
 * saveRules returns.
 */
package com.pridavio.monaura.screenshot

import com.pridavio.monaura.MonauraApplication
import kotlinx.coroutines.CoroutineScope

internal class ScreenshotRulesPersistLambda(
    private val app: MonauraApplication,
    private val values: List<ScreenshotRule>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        app.screenshotStore.saveRules(values)
    }
}
