/*
 * Invoking it stores this rule in the shared deleting state, replacing any rule already held
 * there.
 */
package com.pridavio.monaura.screenshot

import androidx.compose.runtime.MutableState

internal class DeleteRuleAction(
    private val rule: ScreenshotRule,
    private val deleting: MutableState<ScreenshotRule?>,
) {
    operator fun invoke() {
        deleting.value = rule
    }
}
