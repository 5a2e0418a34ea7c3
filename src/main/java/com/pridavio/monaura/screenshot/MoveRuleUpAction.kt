/*
 * Moves the rule at index one place up by swapping it with the previous rule in a copy of the
 * list, then passes that copy to persist.
 */
package com.pridavio.monaura.screenshot

import androidx.compose.runtime.MutableState
import com.pridavio.monaura.MonauraApplication
import kotlinx.coroutines.CoroutineScope
import java.util.Collections

internal class MoveRuleUpAction(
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
                // index must be at least 1 or swap throws; for example, index 3 swaps the rules at
                // positions 3 and 2.
                Collections.swap(this, index, index - 1)
            }
        )
    }
}
