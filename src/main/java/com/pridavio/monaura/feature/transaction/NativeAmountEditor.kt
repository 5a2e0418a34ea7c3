/*
 * Shows a dialog where an amount is typed as text and checks it on every change with
 * normalizeExternalAmount. That function checks digit grouping and rewrites locale separators and
 * Unicode digits into ASCII. It returns the text only when it reads as a sum of unsigned terms
 * with at most two decimals. A non-null result is what the confirm button passes on.
 */
package com.pridavio.monaura.feature.transaction

import androidx.annotation.StringRes
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import com.pridavio.monaura.core.designsystem.R as DesignSystemR
import java.text.DecimalFormatSymbols
import java.util.Locale

/** Dialog for typing an amount directly; confirming is enabled only when the text normalizes. */
@Composable
fun NativeAmountEditor(
    initial: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // Swaps '.' for the default locale's decimal separator so the field starts in the form the
    // user types, and rememberSaveable keeps edits across recreation.
    var text by rememberSaveable {
        mutableStateOf(initial.replace('.', DecimalFormatSymbols.getInstance().decimalSeparator))
    }
    // Recomputed on each recomposition; null disables Done and shows the error text.
    val normalized = normalizeExternalAmount(text)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { normalized?.let(onConfirm) },
                enabled = normalized != null
            ) { Text(localized(DesignSystemR.string.field_done)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(localized(DesignSystemR.string.field_cancel)) } },
        title = { Text(localized(R.string.transaction_edit_amount)) },
        text = {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                supportingText = if (normalized == null) {
                    { Text(localized(R.string.transaction_error_amount)) }
                } else {
                    null
                },
                isError = normalized == null,
                singleLine = true,
                label = { Text(localized(R.string.transaction_edit_amount)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
            )
        }
    )
}

@Composable
private fun localized(@StringRes id: Int): String = stringResource(id)

fun normalizeExternalAmount(raw: String, locale: Locale = Locale.getDefault()): String? {
    val symbols = DecimalFormatSymbols.getInstance(locale)
    val grouping = symbols.groupingSeparator
    // Validate grouping in the raw text before separators are stripped and digits folded.
    raw.trim().split('+', '-', '\u2212', '\uFF0B').forEach { part ->
        val integerPart = part.substringBefore(symbols.decimalSeparator)
        // For example, in a locale with ',' grouping, "1,234" passes and "12,34" returns null.
        if (grouping in integerPart && !integerPart.matches(Regex("\\p{Nd}{1,3}(${Regex.escape(grouping.toString())}\\p{Nd}{3})+"))) return null
    }
    // Shadows the parameter: drops grouping and no-break spaces, turns the decimal separator into
    // '.', maps the minus sign and full-width plus to ASCII, and folds any Unicode digit to its
    // ASCII value.
    val raw = buildString {
        raw.trim().forEach { character ->
            when {
                character == symbols.groupingSeparator || character == '\u00A0' || character == '\u202F' -> Unit
                character == symbols.decimalSeparator -> append('.')
                character == '\u2212' -> append('-')
                character == '\uFF0B' -> append('+')
                else -> append(if (Character.isDigit(character)) Character.digit(character, 10) else character)
            }
        }
    }
    // "12.5+3" passes, while "-5" (leading sign) and "1.234" (three decimals) return null.
    return raw.takeIf { it.length <= 49 && it.matches(Regex("[0-9]+([.][0-9]{0,2})?([+-][0-9]+([.][0-9]{0,2})?)*")) }
}
