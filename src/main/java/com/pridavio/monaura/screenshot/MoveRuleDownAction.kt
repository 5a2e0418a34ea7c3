/*
 * Moves the rule at index one place down by swapping it with the next rule in a copy of the list,
 * then passes that copy to persist.
 */
package com.pridavio.monaura.screenshot

import androidx.compose.runtime.MutableState
import com.pridavio.monaura.MonauraApplication
import kotlinx.coroutines.CoroutineScope
import java.util.Collections

internal class MoveRuleDownAction(
    private val rules: MutableState<List<ScreenshotRule>>,
    private val index: Int,
    private val scope: CoroutineScope,
    private val writing: MutableState<Boolean>,
    private val app: MonauraApplication,
    private val failure: MutableState<ScreenshotFailure?>,
) {
    operator fun invoke() {
        persist(
            scope = scope,
            writing = writing,
            app = app,
            rules = rules,
            failure = failure,
            updated = rules.value.toMutableList().apply {
                // index + 1 must be within the list or swap throws; for example, index 0 swaps the
                // first two rules.
                Collections.swap(this, index, index + 1)
            }
        )
    }
}
