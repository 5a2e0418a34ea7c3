/*
 * Draws one screenshot rule as a row: its keywords, optional category and account details, and its
 * match mode, beside a switch for turning the rule on or off. The constructor holds screen-level
 * MutableState holders that every row shares; the row reads them to decide which controls are
 * enabled and passes them on to helper functions that act on the rule. The writing flag and the
 * failure value gate input, and the managing flag adds a second row with move and delete buttons.
 */
package com.pridavio.monaura.screenshot

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics

import com.pridavio.monaura.MonauraApplication
import com.pridavio.monaura.R
import com.pridavio.monaura.core.designsystem.contentClickable
import com.pridavio.monaura.core.domain.ManagedCategory
import com.pridavio.monaura.core.domain.TransactionAccountOption

import kotlinx.coroutines.CoroutineScope

/**
 * The index is the rule's position in rules.value and drives both the move buttons' limits and
 * whether a divider is drawn.
 */
internal class ScreenshotRuleRowContent(
    private val index: Int,
    private val editingId: MutableState<String?>,
    private val rule: ScreenshotRule,
    private val scope: CoroutineScope,
    private val app: MonauraApplication,
    private val writing: MutableState<Boolean>,
    private val categories: MutableState<List<ManagedCategory>>,
    private val accounts: MutableState<List<TransactionAccountOption>>,
    private val failure: MutableState<ScreenshotFailure?>,
    private val rules: MutableState<List<ScreenshotRule>>,
    private val managing: MutableState<Boolean>,
    private val deleting: MutableState<ScreenshotRule?>,

) {
    /**
     * As an operator invoke, an instance is called like a composable function, for example
     * ScreenshotRuleRowContent(...)().
     */
    @Composable
operator fun invoke() {
            Column(Modifier, Arrangement.Top, Alignment.Start) {
                Row(
                    Modifier.fillMaxWidth().padding(RuleUi.inset),
                    Arrangement.spacedBy(RuleUi.gap),
                    Alignment.CenterVertically
                ) {
                    val clickEnabled = !writing.value
                    // Keyed on editingId and rule, so the click lambda is rebuilt only when one of
                    // these changes and not on every recomposition.
                    val editRuleClick: () -> Unit = remember(editingId, rule) {
                        editRuleClick(rule, editingId)
                    }
                    Column(
                        Modifier.weight(1F).contentClickable(
                            enabled = clickEnabled,
                            onClick = editRuleClick
                        ).heightIn(min = RuleUi.touch),
                        Arrangement.spacedBy(RuleUi.gap),
                        Alignment.Start
                    ) {
                        Text((rule.keywords.joinToString(" · ")),style = MaterialTheme.typography.bodyLarge)
                        // Category and account lines appear only when the rule holds an id; a null
                        // id draws no line at all.
                        rule.categoryId?.let { ref ->
                            val category = categories.value.firstOrNull { it.id == ref }
                            // An id that matches no loaded category falls back to the unavailable
                            // string, yet the line is still drawn, with a null category passed to
                            // categoryDetailContent.
                            val value = (category?.let { selected ->
                                categoryPath(
                                    selected,
                                    categories.value
                                )
                            }) ?: stringResource(R.string.sc_category_unavailable)
                            RuleDetailRow(value, { categoryDetailContent(category) })
                        }
                        rule.accountId?.let { ref ->
                            val account = accounts.value.firstOrNull { it.id == ref }
                            // As with categories, an id missing from accounts.value shows the
                            // unavailable string rather than hiding the line.
                            val value = account?.name ?: stringResource(R.string.sc_account_unavailable)
                            RuleDetailRow(value, accountDetailSlot())
                        }
                        // rule.all true selects the sc_all label and false selects sc_any, so
                        // exactly one of the two is shown.
                        Text(
                            stringResource(if (rule.all) R.string.sc_all else R.string.sc_any),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelMedium
                        )
                    }
                    // The switch needs both no write in progress and no failure, whereas the edit
                    // click above checks only writing.
                    val rowEnabled = !writing.value && failure.value == null
                    val ruleSemantics: SemanticsPropertyReceiver.() -> Unit = remember(rule) {
                        ruleSemantics(rule)
                    }
                    // The keys are scope, app and rule; the state holders are passed as objects,
                    // so they stay the same references across recompositions.
                    val toggleRule: (Boolean) -> Unit = remember(
                        scope,
                        app,
                        rule
                    ) { toggleRule(rules, rule, scope, writing, app, failure) }
                    Switch(
                        rule.enabled,
                        onCheckedChange = toggleRule,
                        Modifier.semantics(false, ruleSemantics),
                        enabled = rowEnabled
                    )
                }
                // Reordering and deleting are shown only while managing is true.
                if (managing.value) {
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = RuleUi.inset),
                        Arrangement.Start,
                        Alignment.CenterVertically
                    ) {
                        val moveUpRule0: () -> Unit = remember(
                            scope,
                            app,
                            index
                        ) { moveUpRule(index, rules, scope, writing, app, failure) }
                        // With index 0 the up button is disabled, since the first rule has no
                        // position above it.
                        IconButton(
                            onClick = moveUpRule0,
                            enabled = index > 0 && !writing.value && failure.value == null
                        ) { moveUpIcon() }
                        val moveDownRule0: () -> Unit = remember(
                            scope,
                            app,
                            index
                        ) { moveDownRule(index, rules, scope, writing, app, failure) }
                        // With three rules lastIndex is 2, so the row at index 2 gets a disabled
                        // down button.
                        IconButton(
                            onClick = moveDownRule0,
                            enabled = index < rules.value.lastIndex && !writing.value && failure.value == null
                        ) { moveDownIcon() }
                        Spacer(Modifier.weight(1F))
                        val deleteRuleClick: () -> Unit = remember(rule) {
                            deleteRuleClick(rule, deleting)
                        }
                        // Delete is blocked only by writing, not by a failure, and the click hands
                        // this rule and the deleting holder to deleteRuleClick.
                        IconButton(
                            onClick = deleteRuleClick,
                            enabled = !writing.value
                        ) { deleteIcon() }
                    }
                }
                // Every row except the last gets a divider below it, so the list ends without a
                // trailing line.
                if (index < rules.value.lastIndex) HorizontalDivider(
                    Modifier.padding(start = RuleUi.inset),
                    color = MaterialTheme.colorScheme.outlineVariant
                )
            }
    }
}
