/*
 * Describes a selectable account icon through an id, a string-resource label and style flags.
 */
package com.pridavio.monaura.feature.account

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.vector.ImageVector
import com.pridavio.monaura.core.designsystem.accountSymbolVector

data class AccountSymbol(
    val id: String,
    @param:StringRes val label: Int,
    val filled: Boolean = false,
    val circle: Boolean = false,
) {
    /**
     * Looked up from the id on each read, not stored.
     */
    val vector: ImageVector
        get() = accountSymbolVector(id)
}
