/*
 * Renders one row of the screenshot rules lazy list. invoke looks up the rule at the given index
 * and wraps it in a Surface whose corners are rounded only at the list ends. It then passes the
 * row body to ScreenshotRuleRowContent, together with the same MutableState objects the owning
 * screen holds, so that row content can read and update them.
 */
package com.pridavio.monaura.screenshot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.pridavio.monaura.MonauraApplication
import com.pridavio.monaura.core.domain.ManagedCategory
import com.pridavio.monaura.core.domain.TransactionAccountOption
import kotlinx.coroutines.CoroutineScope

internal class ScreenshotRulesItemsIndexedLambda(
    private val items: List<ScreenshotRule>,
    private val rules: MutableState<List<ScreenshotRule>>,
    private val editingId: MutableState<String?>,
    private val scope: CoroutineScope,
    private val app: MonauraApplication,
    private val writing: MutableState<Boolean>,
    private val categories: MutableState<List<ManagedCategory>>,
    private val accounts: MutableState<List<TransactionAccountOption>>,
    private val failure: MutableState<ScreenshotFailure?>,
    private val managing: MutableState<Boolean>,
    private val deleting: MutableState<ScreenshotRule?>
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        // items[index] throws if the index lies outside items.
        val rule = items[index]
        // Only the first and last rows of the list get rounded corners.
        val top = if (index == 0) RuleUi.corner else 0.dp
        // The last row is judged against rules.value rather than items. With three rules, index 2
        // gets RuleUi.corner bottom corners.
        val bottom = if (index == rules.value.lastIndex) RuleUi.corner else 0.dp
        Surface(
            shape = RoundedCornerShape(top, top, bottom, bottom),
            color = MaterialTheme.colorScheme.surface
        ) {
            // Constructs the row content and invokes it at once, inside the Surface.
            ScreenshotRuleRowContent(index, editingId, rule, scope, app, writing, categories, accounts, failure, rules, managing, deleting)()
        }
    }
}
