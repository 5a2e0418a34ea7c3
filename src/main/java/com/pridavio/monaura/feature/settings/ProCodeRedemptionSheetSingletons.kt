/*
 * Supplies fixed composable slot contents for the code redemption sheet: the text field's label,
 * placeholder and paste icon, and the move dialog's title and button labels. Each is held as one
 * reusable lambda.
 */
package com.pridavio.monaura.feature.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentPaste
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily

internal val codeLabel: @Composable () -> Unit = { Text(stringResource(R.string.paywall_code_label)) }
/**
 * A literal rather than a string resource, so it is not translated, and shown in monospace to
 * suggest the code's format.
 */
internal val codePlaceholder: @Composable () -> Unit = { Text("MNR-XXXXX-XXXXX-…", fontFamily = FontFamily.Monospace) }
internal val pasteIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.ContentPaste, contentDescription = stringResource(R.string.paywall_code_paste))
}
internal val moveConfirm: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.paywall_code_move_confirm)) }
/**
 * Taken from the design system module's string resources rather than this feature's R.
 */
internal val cancelButton: @Composable RowScope.() -> Unit = {
    Text(stringResource(com.pridavio.monaura.core.designsystem.R.string.field_cancel))
}
internal val moveTitle: @Composable () -> Unit = { Text(stringResource(R.string.paywall_code_move_title)) }
