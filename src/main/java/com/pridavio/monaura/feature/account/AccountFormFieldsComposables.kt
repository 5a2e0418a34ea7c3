/*
 * Holds a shared row-scoped label that shows the plus-minus sign as plain text.
 */
package com.pridavio.monaura.feature.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object AccountFormFieldsComposables {
    val plusMinusLabel: @Composable RowScope.() -> Unit = { Text("±") }
}
