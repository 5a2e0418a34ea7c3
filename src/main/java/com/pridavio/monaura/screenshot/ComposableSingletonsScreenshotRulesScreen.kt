/*
 * Holds the rules screen's fixed composable pieces as shared top-level values, so every call site
 * passes the same lambda instead of building a new one. Values with a RowScope receiver match
 * Material3 button content slots. LazyItemScope values serve as bodies for lazy list items.
 * Receiverless values fit any plain composable slot. rulePanelItem wraps emptyRulePanelContent in
 * RulePanel, which shows an icon, a titleMedium heading and a RuleNote hint.
 */
package com.pridavio.monaura.screenshot

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ArrowDownward
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material.icons.rounded.CreditCard
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Rule
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pridavio.monaura.R

internal val saveText: @Composable RowScope.() -> Unit = 
    @Composable {
        Text(stringResource(R.string.sc_save))
    }

/**
 * Draws the icon at RuleUi.smallIcon size in the theme's primary color. Its contentDescription is
 * null, so accessibility services treat it as decoration and skip it.
 */
internal val creditCardIconPrimary: @Composable () -> Unit = 
    @Composable {
        Icon(
            Icons.Rounded.CreditCard,
            contentDescription = null,
            modifier = Modifier.size(RuleUi.smallIcon),
            tint = MaterialTheme.colorScheme.primary,
        )
    }

internal val okText: @Composable RowScope.() -> Unit = 
    @Composable {
        // Uses the platform's android.R.string.ok instead of an app string, so the label follows
        // the system's own translation.
        Text(stringResource(android.R.string.ok))
    }

internal val invalidRuleText: @Composable () -> Unit = 
    @Composable {
        Text(stringResource(R.string.sc_invalid_rule))
    }

/**
 * Uses the same icon, size and tint as creditCardIconPrimary, but as a separate value, so editing
 * one leaves the other unchanged.
 */
internal val creditCardIconPrimaryInList: @Composable () -> Unit = 
    @Composable {
        Icon(
            Icons.Rounded.CreditCard,
            contentDescription = null,
            modifier = Modifier.size(RuleUi.smallIcon),
            tint = MaterialTheme.colorScheme.primary,
        )
    }

/**
 * Unlike the credit card icons, this one sets a localized contentDescription, so screen readers
 * announce it instead of skipping it.
 */
internal val addRuleIcon: @Composable () -> Unit = 
    @Composable {
        Icon(
            Icons.Rounded.Add,
            contentDescription = stringResource(R.string.sc_add_rule),
        )
    }

/**
 * Fills the item's full width, and since no progress value is passed, the bar is the indeterminate
 * variant.
 */
internal val loadingIndicator: @Composable LazyItemScope.() -> Unit = 
    @Composable {
        LinearProgressIndicator(Modifier.fillMaxWidth())
    }

/**
 * The ColumnScope receiver goes unused. A new Column is nested inside it, padded 20 dp
 * horizontally and 28 dp vertically, with its children centered and separated by RuleUi.rowGap.
 */
internal val emptyRulePanelContent: @Composable ColumnScope.() -> Unit = 
    @Composable {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 28.dp),
            verticalArrangement = Arrangement.spacedBy(RuleUi.rowGap),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The icon is decorative, with a null description, and is drawn at the larger
            // RuleUi.icon size in onSurfaceVariant.
            Icon(
                Icons.Rounded.Rule,
                contentDescription = null,
                modifier = Modifier.size(RuleUi.icon),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                stringResource(R.string.sc_no_rules),
                style = MaterialTheme.typography.titleMedium,
            )
            RuleNote(stringResource(R.string.sc_targets_hint))
        }
    }

/**
 * emptyRulePanelContent is read only when this item composes, so the declaration order of the two
 * top-level values does not matter.
 */
internal val rulePanelItem: @Composable LazyItemScope.() -> Unit = 
    @Composable {
        RulePanel(content = emptyRulePanelContent)
    }

/**
 * No tint argument is passed, so Icon falls back to its default tint, taken from the surrounding
 * content color.
 */
internal val creditCardIconNoTint: @Composable () -> Unit = 
    @Composable {
        Icon(
            Icons.Rounded.CreditCard,
            contentDescription = null,
            modifier = Modifier.size(RuleUi.smallIcon),
        )
    }

/**
 * moveUpIcon, moveDownIcon and deleteIcon each set their own localized contentDescription, so
 * screen readers can tell the three actions apart.
 */
internal val moveUpIcon: @Composable () -> Unit = 
    @Composable {
        Icon(
            Icons.Rounded.ArrowUpward,
            contentDescription = stringResource(R.string.sc_up),
        )
    }

internal val moveDownIcon: @Composable () -> Unit = 
    @Composable {
        Icon(
            Icons.Rounded.ArrowDownward,
            contentDescription = stringResource(R.string.sc_down),
        )
    }

internal val deleteIcon: @Composable () -> Unit = 
    @Composable {
        Icon(
            Icons.Rounded.DeleteOutline,
            contentDescription = stringResource(R.string.sc_delete),
        )
    }

/**
 * A height spacer comes before each note, RuleUi.gap before the first and RuleUi.section before
 * the second, and no spacer follows the last note.
 */
internal val ruleNotesItem: @Composable LazyItemScope.() -> Unit = 
    @Composable {
        Spacer(Modifier.height(RuleUi.gap))
        RuleNote(stringResource(R.string.sc_match_policy))
        Spacer(Modifier.height(RuleUi.section))
        RuleNote(stringResource(R.string.sc_local_rules))
    }

/**
 * deleteText uses the same sc_delete string as deleteIcon's contentDescription, so the spoken and
 * visible labels match.
 */
internal val deleteText: @Composable RowScope.() -> Unit = 
    @Composable {
        Text(stringResource(R.string.sc_delete))
    }

internal val cancelText: @Composable RowScope.() -> Unit = 
    @Composable {
        Text(stringResource(R.string.sc_cancel))
    }

/**
 * Unlike deleteText, this value has no receiver, so it fits slots that take a plain composable
 * rather than button content.
 */
internal val deleteRuleText: @Composable () -> Unit = 
    @Composable {
        Text(stringResource(R.string.sc_delete_rule))
    }
