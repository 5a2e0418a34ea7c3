/*
 * Invoking it stores only this rule's id, not the rule itself, in the shared editingId state.
 */
package com.pridavio.monaura.screenshot

import androidx.compose.runtime.MutableState

internal class EditRuleAction(
    private val rule: ScreenshotRule,
    private val editingId: MutableState<String?>,
) {
    operator fun invoke() {
        editingId.value = rule.id
    }
}
