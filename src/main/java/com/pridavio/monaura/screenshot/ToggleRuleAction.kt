/*
 * Sets the enabled flag on the rule whose id matches and leaves every other rule as it is,
 * building a new list that goes to persist with the scope, writing flag, app and failure state.
 */
package com.pridavio.monaura.screenshot

import androidx.compose.runtime.MutableState
import com.pridavio.monaura.MonauraApplication
import kotlinx.coroutines.CoroutineScope

internal class ToggleRuleAction(
    private val rules: MutableState<List<ScreenshotRule>>,
    private val rule: ScreenshotRule,
    private val scope: CoroutineScope,
    private val writing: MutableState<Boolean>,
    private val app: MonauraApplication,
    private val failure: MutableState<ScreenshotFailure?>,
) {
    operator fun invoke(enabled: Boolean) {
        persist(
            scope = scope,
            writing = writing,
            app = app,
            rules = rules,
            failure = failure,
            updated = rules.value.map {
                // Matching by id finds the rule even when rules.value holds a different copy with
                // the same id.
                if (it.id == rule.id) it.copy(enabled = enabled) else it
            }
        )
    }
}
